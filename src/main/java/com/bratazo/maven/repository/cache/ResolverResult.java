package com.bratazo.maven.repository.cache;

/**
 * The answer for a path: its status code and, on 200, the size of its body (null otherwise).
 */
public record ResolverResult(int statusCode, Long contentLength) {
}
