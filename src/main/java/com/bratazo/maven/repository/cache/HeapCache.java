/*
 * Keeps each path's result with an expiry time taken from System.nanoTime. An entry is removed
 * only when get reads it after it has expired.
 */
package com.bratazo.maven.repository.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Remembers results in memory, each path until its own expiry.
 */
public class HeapCache {

  private record Entry(ResolverResult result, long expiresAt) {
  }

  private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

  /**
   * The result remembered for the path, or null when there is none or it has expired.
   */
  public ResolverResult get(String pathInfo) {
    Entry entry = entries.get(pathInfo);
    if (entry == null) {
      return null;
    }
    // Comparing the difference with zero, rather than the two times, stays correct even if
    // nanoTime wraps around.
    if (System.nanoTime() - entry.expiresAt() >= 0) {
      // The two-argument remove drops only this entry, so a newer one put in the meantime
      // survives.
      entries.remove(pathInfo, entry);
      return null;
    }
    return entry.result();
  }

  /**
   * Remembers the result for ttl milliseconds; a ttl of 0 stores nothing.
   */
  public void put(String pathInfo, ResolverResult result, long ttl) {
    if (ttl > 0) {
      long expiresAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ttl);
      entries.put(pathInfo, new Entry(result, expiresAt));
    }
  }
}
