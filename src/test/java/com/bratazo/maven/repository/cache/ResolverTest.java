package com.bratazo.maven.repository.cache;

import com.bratazo.concurrent.Executors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResolverTest {

  /**
   * A record to hold simulated HTTP response data.
   */
  private record StubResponse(int statusCode, byte[] body) {
    static StubResponse ok(byte[] body) {
      return new StubResponse(200, body);
    }

    static StubResponse status(int statusCode) {
      return new StubResponse(statusCode, new byte[0]);
    }
  }

  @Rule
  public final TemporaryFolder tempFolder = new TemporaryFolder();

  private ServerSocket serverSocket;
  private String scheme;
  private String host;
  private int port;
  private String basePath;
  private Executors executors;

  /**
   * Assigned by each test and read on the accept-loop thread; volatile makes the new handler
   * visible there. It must be set before the resolver sends its first request.
   */
  private volatile Function<String, StubResponse> handler;

  @Before
  public void setUp() throws Exception {
    // Spin up a stub TCP listener on a random, available port
    serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    scheme = "http";
    host = "127.0.0.1";
    port = serverSocket.getLocalPort();
    basePath = "/maven2";

    executors = new Executors();

    // Manually run a minimal HTTP accept loop
    CountDownLatch started = new CountDownLatch(1);
    // A single task serves one connection at a time, so overlapping requests wait in the backlog
    // and are answered one after another.
    executors.getUnbounded().submit(() -> {
      started.countDown();
      while (!serverSocket.isClosed()) {
        try (Socket socket = serverSocket.accept();
             BufferedReader in = new BufferedReader(
                 new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
             OutputStream out = socket.getOutputStream()) {

          // Read HTTP request (GETs have no body or payload we register)
          String requestLine = in.readLine();
          if (requestLine == null) continue; // Client closed without sending a request

          // Read headers until empty line
          String line;
          while ((line = in.readLine()) != null && !line.isEmpty()) {
            // drain headers
          }

          // Parse the URI Path: GET /maven2/path/to/file HTTP/1.1
          String[] parts = requestLine.split(" ");
          // Element 1 is the raw request target, including basePath and any query string.
          String path = parts[1];

          // Run the registered test scenario handler
          StubResponse response = handler.apply(path);

          // Write standard HTTP response framing
          String header = "HTTP/1.1 " + response.statusCode() + " Status\r\n"
              + "Content-Length: " + response.body().length + "\r\n"
              + "Connection: close\r\n"
              + "\r\n";

          out.write(header.getBytes(StandardCharsets.US_ASCII));
          out.write(response.body());
          out.flush();
        } catch (IOException e) {
          // Ignore errors caused by closing the server socket
          if (!serverSocket.isClosed()) {
            // Closing the socket in tearDown makes accept throw, which ends the loop quietly. Any
            // other IOException, or an error thrown by the handler, leaves the task and stops the
            // stub.
            throw e;
          }
        }
      }
      return null;
    });
    // The socket is already bound, so early connections queue either way. The latch only waits
    // until the loop task is running.
    started.await();
  }

  @After
  public void tearDown() throws IOException {
    // The socket is closed before the executors so that accept unblocks and the loop task can
    // finish.
    if (serverSocket != null) {
      serverSocket.close();
    }
    if (executors != null) {
      executors.close();
    }
  }

  @Test
  public void testRequestCoalescingAndDiskCaching() throws Exception {
    Path root = tempFolder.getRoot().toPath();
    byte[] jarBytes = "fake-jar-content".getBytes(StandardCharsets.UTF_8);

    // Atomic counter to allow mutation inside the lambda context
    AtomicInteger upstreamHits = new AtomicInteger();

    // This assertion runs on the stub thread. If it fails, the stub stops, and the test thread
    // sees only failed or missing responses.
    handler = path -> {
      // Ensure Resolver correctly maps the requested url path
      Assert.assertEquals("/maven2/com/example/demo/1.0/demo-1.0.jar", path);
      upstreamHits.incrementAndGet();

      try {
        // Add a tiny artificial network delay so coalescing blocks/joins can overlap
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return StubResponse.ok(jarBytes);
    };

    Resolver resolver = new Resolver(
        scheme,
        host,
        port,
        basePath,
        new ResolverSettings(
            60_000L,
            60_000L,
            0L,
            1000L,
            5000L,
            5000L
        ),
        executors,
        FileCache.create(root),
        new HeapCache()
    );

    String pathInfo = "/com/example/demo/1.0/demo-1.0.jar";

    // Dispatch 8 concurrent workers to trigger overlapping lookups
    List<Callable<ResolverResult>> tasks = new ArrayList<>();
    for (int i = 0; i < 8; i++) {
      tasks.add(() -> resolver.resolveArtifact(pathInfo));
    }

    List<ResolverResult> results = executors.getUnbounded().callAll(tasks);

    // Verify all concurrent blocks got successful result objects
    for (ResolverResult result : results) {
      Assert.assertEquals(200, result.statusCode());
      Assert.assertEquals(
          Long.valueOf(jarBytes.length),
          result.contentLength()
      );
    }

    // Assertions - even with 8 threads triggering it, the stub receives exactly 1 call
    Assert.assertEquals(1, upstreamHits.get());

    // Verify FileCache captured and stored the payload successfully
    Path cachedFile = root.resolve("com/example/demo/1.0/demo-1.0.jar");
    Assert.assertTrue(Files.isRegularFile(cachedFile));
    Assert.assertArrayEquals(jarBytes, Files.readAllBytes(cachedFile));
  }

  @Test
  public void testNegativeCacheAndDiskOverride() throws Exception {
    Path root = tempFolder.getRoot().toPath();
    AtomicInteger upstreamHits = new AtomicInteger();

    // Upstream simulates an immediate 404 Not Found
    handler = path -> {
      upstreamHits.incrementAndGet();
      return StubResponse.status(404);
    };

    Resolver resolver = new Resolver(
        scheme,
        host,
        port,
        basePath,
        new ResolverSettings(
            60_000L,
            60_000L,
            0L,
            1000L,
            5000L,
            5000L
        ),
        executors,
        FileCache.create(root),
        new HeapCache()
    );

    String pathInfo = "/com/example/missing/1.0/missing-1.0.jar";

    // 1. First call: Raw miss, upstream yields 404
    ResolverResult firstResult = resolver.resolveArtifact(pathInfo);
    Assert.assertEquals(404, firstResult.statusCode());

    // 2. Second call: Answered from the cached miss; no upstream request
    ResolverResult secondResult = resolver.resolveArtifact(pathInfo);
    Assert.assertEquals(404, secondResult.statusCode());

    // Assertions - Upstream check evaluated exactly once despite 2 separate client requests
    Assert.assertEquals(1, upstreamHits.get());

    // 3. Manually seed the disk cache
    byte[] manualBytes = "manually-seeded-jar".getBytes(StandardCharsets.UTF_8);
    // This is a relative path. Resolving "/com/..." would replace root entirely.
    Path target = root.resolve("com/example/missing/1.0/missing-1.0.jar");
    Files.createDirectories(target.getParent());
    Files.write(target, manualBytes);

    // 4. Third call: Re-resolve immediately finds the local file, bypassing the
    //      negative cache entirely, and returns success
    ResolverResult overrideResult = resolver.resolveArtifact(pathInfo);
    Assert.assertEquals(200, overrideResult.statusCode());
    Assert.assertArrayEquals(manualBytes, Files.readAllBytes(target));
    Assert.assertEquals(1, upstreamHits.get());
  }

  @Test
  public void testMetadataTtlAndRateLimitCache() throws Exception {
    Path root = tempFolder.getRoot().toPath();
    AtomicInteger metaHits = new AtomicInteger();
    AtomicInteger rateLimitHits = new AtomicInteger();

    handler = path -> {
      if (path.endsWith("/maven-metadata.xml")) {
        // The body carries the hit count, so each upstream fetch returns different content.
        int count = metaHits.incrementAndGet();
        return StubResponse.ok(
            ("<metadata><version>" + count + "</version></metadata>")
                .getBytes(StandardCharsets.UTF_8)
        );
      } else {
        rateLimitHits.incrementAndGet();
        // Every path that is not metadata is throttled, including the .pom below.
        return StubResponse.status(429); // Rate Limited Status
      }
    };

    Resolver resolver = new Resolver(
        scheme,
        host,
        port,
        basePath,
        // Short 50ms metadata TTL
        new ResolverSettings(
            60_000L,
            50L,
            0L,
            1000L,
            60_000L,
            5000L
        ),
        executors,
        FileCache.create(root),
        new HeapCache()
    );

    // 1. Verify Metadata TTL Refreshes correctly
    String metaPath = "/com/example/demo/maven-metadata.xml";
    ResolverResult result1 = resolver.resolveArtifact(metaPath);
    Assert.assertEquals(200, result1.statusCode());

    ResolverResult result2 = resolver.resolveArtifact(metaPath);
    Assert.assertEquals(200, result2.statusCode());
    Assert.assertEquals(1, metaHits.get()); // Second call cached internally

    // Wait out the TTL threshold
    Thread.sleep(75);

    ResolverResult result3 = resolver.resolveArtifact(metaPath);
    Assert.assertEquals(200, result3.statusCode());
    Assert.assertEquals(2, metaHits.get()); // Expired cache forces new retrieval

    // 2. Verify Rate Limit Cache Guard
    String throttledPath = "/com/example/throttled/1.0/throttled-1.0.pom";

    // First call: Upstream answers 429
    ResolverResult throttledResult1 = resolver.resolveArtifact(throttledPath);
    Assert.assertEquals(429, throttledResult1.statusCode());

    // Second call: Answered from cache without querying upstream
    ResolverResult throttledResult2 = resolver.resolveArtifact(throttledPath);
    Assert.assertEquals(429, throttledResult2.statusCode());

    // Upstream 429 endpoint checked exactly once across both attempted hits
    Assert.assertEquals(1, rateLimitHits.get());
  }

  @Test
  public void testUpstreamErrorAndUnreachableUpstream() throws Exception {
    Path root = tempFolder.getRoot().toPath();
    AtomicInteger upstreamHits = new AtomicInteger();

    // Upstream simulates an internal error
    handler = path -> {
      upstreamHits.incrementAndGet();
      return StubResponse.status(500);
    };

    Resolver resolver = new Resolver(
        scheme,
        host,
        port,
        basePath,
        // errorTtl 0: other errors are not remembered
        new ResolverSettings(
            60_000L,
            60_000L,
            0L,
            1000L,
            60_000L,
            5000L
        ),
        executors,
        FileCache.create(root),
        new HeapCache()
    );

    String pathInfo = "/com/example/broken/1.0/broken-1.0.jar";

    // 1. The 500 comes back as it is, and the second call asks upstream again
    Assert.assertEquals(500, resolver.resolveArtifact(pathInfo).statusCode());
    Assert.assertEquals(500, resolver.resolveArtifact(pathInfo).statusCode());
    Assert.assertEquals(2, upstreamHits.get());

    // 2. With the upstream gone, every call throws; no failure is remembered as a result
    serverSocket.close();
    for (int i = 0; i < 2; i++) {
      try {
        resolver.resolveArtifact(pathInfo);
        Assert.fail("Expected an IOException for an unreachable upstream");
      } catch (IOException expected) {
        // Connection refused
      }
    }
  }
}
