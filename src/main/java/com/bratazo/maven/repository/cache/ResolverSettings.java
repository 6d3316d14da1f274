package com.bratazo.maven.repository.cache;

/**
 * The settings of a Resolver, all in milliseconds.
 *
 * @param notFoundTtl how long an upstream 404 is remembered
 * @param metadataTtl how long a fetched maven-metadata.xml is served before it is fetched again
 * @param errorTtl how long any other non-200 status is remembered; 0 means not at all
 * @param connectTimeout how long to wait for a connection to the upstream
 * @param rateLimitTtl how long an upstream 429 is remembered
 * @param readTimeout how long to wait for the upstream's data
 */
public record ResolverSettings(
    long notFoundTtl,
    long metadataTtl,
    long errorTtl,
    long connectTimeout,
    long rateLimitTtl,
    long readTimeout
) {
}
