/*
 * Answers a path from the disk cache, then the memory cache, and only then from the upstream over
 * HTTP. resolveArtifact checks both caches, then puts one future per path into fetches: only the
 * first caller starts a fetch on the unbounded pool, and the others wait on that same future.
 * fetch checks the caches again and downloads a 200 body into the FileCache. It keeps metadata and
 * non-200 answers in the HeapCache for the ttl the settings give each kind.
 */
package com.bratazo.maven.repository.cache;

import com.bratazo.concurrent.Executors;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Resolves artifact paths against an upstream Maven repository, keeping fetched files in a
 * FileCache and remembering metadata and failed answers in a HeapCache.
 */
public class Resolver {

  private final String baseUrl;
  private final ResolverSettings settings;
  private final Executors executors;
  private final FileCache fileCache;
  private final HeapCache heapCache;

  /**
   * The upstream fetch in flight for each path; concurrent callers of a path share it.
   */
  private final ConcurrentHashMap<String, CompletableFuture<ResolverResult>> fetches =
      new ConcurrentHashMap<>();

  public Resolver(
      String scheme,
      String host,
      int port,
      String basePath,
      ResolverSettings settings,
      Executors executors,
      FileCache fileCache,
      HeapCache heapCache
  ) {
    this.baseUrl = scheme + "://" + host + ":" + port + basePath;
    this.settings = settings;
    this.executors = executors;
    this.fileCache = fileCache;
    this.heapCache = heapCache;
  }

  /**
   * Answers for a path such as /com/example/demo/1.0/demo-1.0.jar: from disk, from memory, or
   * else from one upstream fetch that all concurrent callers of the path wait for.
   *
   * @throws IOException when the upstream can't be reached
   */
  public ResolverResult resolveArtifact(String pathInfo) throws IOException {
    ResolverResult result = cached(pathInfo);
    if (result != null) {
      return result;
    }
    CompletableFuture<ResolverResult> ours = new CompletableFuture<>();
    // putIfAbsent decides the single fetcher: only the caller whose own future went in starts the
    // task. Any other caller gets the earlier future, and its new one is dropped.
    CompletableFuture<ResolverResult> running = fetches.putIfAbsent(pathInfo, ours);
    if (running == null) {
      running = ours;
      executors.getUnbounded().execute(() -> {
        // The fetch leaves the map before it answers, so a caller that comes after it has ended
        // never gets its result but looks at the caches again.
        try {
          ResolverResult fetched = fetch(pathInfo);
          fetches.remove(pathInfo, ours);
          ours.complete(fetched);
        } catch (Throwable e) {
          // Removing the future on failure too means a later caller starts a new fetch rather than
          // getting the same failure.
          fetches.remove(pathInfo, ours);
          ours.completeExceptionally(e);
        }
      });
    }
    try {
      // Every caller, the one that started the fetch included, blocks here; a failed fetch reaches
      // all of them as the cause of the IOException below.
      return running.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while resolving " + pathInfo);
    } catch (ExecutionException e) {
      throw new IOException("Failed to resolve " + pathInfo, e.getCause());
    }
  }

  // A file on disk answers for all but metadata; else a result remembered in memory, if any.
  private ResolverResult cached(String pathInfo) throws IOException {
    if (!isMetadata(pathInfo)) {
      Long size = fileCache.size(pathInfo);
      if (size != null) {
        // A file on disk answers as 200 with its size and never expires. Metadata skips this
        // check, so it is fetched again once its entry in memory runs out.
        return new ResolverResult(200, size);
      }
    }
    return heapCache.get(pathInfo);
  }

  private ResolverResult fetch(String pathInfo) throws IOException {
    // A fetch that ended just before this one may have answered already
    ResolverResult result = cached(pathInfo);
    if (result != null) {
      return result;
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + pathInfo).openConnection();
    // HttpURLConnection treats a timeout of 0 as waiting forever.
    connection.setConnectTimeout((int) settings.connectTimeout());
    connection.setReadTimeout((int) settings.readTimeout());
    try {
      int statusCode = connection.getResponseCode();
      if (statusCode == 200) {
        try (InputStream body = connection.getInputStream()) {
          // The body is written to disk before the result is built, so contentLength is the number
          // of bytes actually stored.
          result = new ResolverResult(200, fileCache.write(pathInfo, body));
        }
        // Only metadata is kept in memory, since the disk copy answers for other files from then
        // on. Metadata is on disk too, but cached ignores that copy, so it is fetched again after
        // metadataTtl.
        heapCache.put(pathInfo, result, isMetadata(pathInfo) ? settings.metadataTtl() : 0L);
      } else {
        result = new ResolverResult(statusCode, null);
        // With the settings of the Resolve example, a 404 or a 429 is remembered for 60000 ms and
        // a 500 not at all.
        heapCache.put(pathInfo, result, statusCode == 404 ? settings.notFoundTtl()
            : statusCode == 429 ? settings.rateLimitTtl() : settings.errorTtl());
      }
      return result;
    } finally {
      // Runs also when reading or writing throws, so the connection is disconnected on every path.
      connection.disconnect();
    }
  }

  // The file name of metadata starts with maven-metadata.xml, so that its checksums count too.
  private static boolean isMetadata(String pathInfo) {
    // For /g/a/maven-metadata.xml.sha1 the last segment starts with maven-metadata.xml, so it
    // counts as metadata; for /g/a/1.0/a-1.0.jar it does not.
    return pathInfo.substring(pathInfo.lastIndexOf('/') + 1).startsWith("maven-metadata.xml");
  }
}
