/*
 * Owns one unbounded thread pool, which callers get through getUnbounded and which close shuts
 * down after its running tasks end. Unbounded adds callAll, which submits a list of tasks together
 * and gathers their results in list order.
 */
package com.bratazo.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the thread pools of the library. Close it when done, so that its threads end.
 */
public class Executors implements AutoCloseable {

  /**
   * A pool that starts a new thread whenever none is idle, so submitted tasks never wait in a
   * queue. Idle threads end after a minute.
   */
  public static class Unbounded extends ThreadPoolExecutor {

    private Unbounded() {
      // With a core size of 0 no thread stays alive while idle. Because a SynchronousQueue holds
      // no tasks, each submitted task either goes to an idle thread or starts a new one.
      super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    /**
     * Runs all tasks at once and waits for them. The results come in the order of the tasks; a
     * task that failed makes this throw its ExecutionException.
     */
    public <T> List<T> callAll(List<Callable<T>> tasks)
        throws InterruptedException, ExecutionException {
      List<T> results = new ArrayList<>();
      for (Future<T> future : invokeAll(tasks)) {
        // invokeAll has already waited for every task, so get never blocks here; the first failure
        // in list order is the one thrown.
        results.add(future.get());
      }
      return results;
    }
  }

  private final Unbounded unbounded = new Unbounded();

  public Unbounded getUnbounded() {
    return unbounded;
  }

  /**
   * Shuts the pools down and waits until their running tasks have ended.
   */
  @Override
  public void close() {
    unbounded.shutdown();
    try {
      // The wait has no practical limit, so close blocks while any task, such as a Resolver fetch,
      // is still running.
      unbounded.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    } catch (InterruptedException e) {
      // Sets the interrupt flag again so the caller still sees it; close then returns without
      // waiting further.
      Thread.currentThread().interrupt();
    }
  }
}
