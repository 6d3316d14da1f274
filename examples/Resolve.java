/*
 * Reads an upstream URL, a cache folder and paths from the arguments, then builds one Resolver
 * that keeps files under that folder and results in a HeapCache. It resolves each path in order
 * and prints one line for each. The Executors block closes the pool only after every path has been
 * answered, because resolveArtifact waits for its fetch.
 */
import com.bratazo.concurrent.Executors;
import com.bratazo.maven.repository.cache.FileCache;
import com.bratazo.maven.repository.cache.HeapCache;
import com.bratazo.maven.repository.cache.Resolver;
import com.bratazo.maven.repository.cache.ResolverResult;
import com.bratazo.maven.repository.cache.ResolverSettings;

import java.net.URI;
import java.nio.file.Path;

/**
 * Resolves each path in turn against an upstream repository, keeping files in a cache folder, and
 * prints the path, the status code and the content length. Run it after the build with
 * java -cp target/classes examples/Resolve.java upstream-url cache-folder path...
 */
public class Resolve {

  public static void main(String[] args) throws Exception {
    URI upstream = URI.create(args[0]);
    // A URL with no explicit port gives -1, so the scheme's default is used instead, for example
    // 443 for https.
    int port = upstream.getPort() != -1 ? upstream.getPort() : upstream.toURL().getDefaultPort();
    // The paths start with a slash, so the base path leaves out its last one
    String basePath = upstream.getPath().replaceAll("/+$", "");
    try (Executors executors = new Executors()) {
      // With errorTtl at 0, any status other than 200, 404 and 429 is asked upstream again each
      // time.
      Resolver resolver = new Resolver(
          upstream.getScheme(),
          upstream.getHost(),
          port,
          basePath,
          new ResolverSettings(
              60_000L, // notFoundTtl
              60_000L, // metadataTtl
              0L, // errorTtl
              5000L, // connectTimeout
              60_000L, // rateLimitTtl
              30_000L // readTimeout
          ),
          executors,
          FileCache.create(Path.of(args[1])),
          new HeapCache()
      );
      // Arguments from index 2 on are the paths, each starting with a slash.
      for (int i = 2; i < args.length; i++) {
        ResolverResult result = resolver.resolveArtifact(args[i]);
        // contentLength is null for any status but 200, so such lines end with null.
        System.out.println(args[i] + " " + result.statusCode() + " " + result.contentLength());
      }
    }
  }
}
