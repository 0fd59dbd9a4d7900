/*
 * Checks that SimpleThreadPool runs submitted tasks on its own threads, keeps working after tasks
 * throw, and makes executeOrBlock wait while its queue is full. The asserts treat the first
 * constructor argument as the worker count and the second as the queue bound.
 */
package com.telsarex.oms.commons.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SimpleThreadPoolTest {

	@Test
	public void workersRunQueuedTasksAndSurviveFailures() throws Exception {
		SimpleThreadPool pool = new SimpleThreadPool(2, 10);
		final Set<Thread> workers = Collections.synchronizedSet(new HashSet<Thread>());
		final CountDownLatch done = new CountDownLatch(10);
		// Two throwing tasks go first; the ten later tasks must still all finish within 5 s on at
		// most two pool threads, never the caller's.
		for (int i = 0; i < 2; i++) {
			pool.executeOrBlock(new Runnable() {
				public void run() {
					throw new IllegalStateException("task fails");
				}
			});
		}
		for (int i = 0; i < 10; i++) {
			pool.executeOrBlock(new Runnable() {
				public void run() {
					workers.add(Thread.currentThread());
					done.countDown();
				}
			});
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(workers.size() <= 2);
		assertFalse(workers.contains(Thread.currentThread()));
	}

	@Test
	public void executeOrBlockWaitsWhileTheQueueIsFull() throws Exception {
		final SimpleThreadPool pool = new SimpleThreadPool(1, 1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch ran = new CountDownLatch(3);
		final Runnable task = new Runnable() {
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				ran.countDown();
			}
		};
		// With one worker and one queue slot, the first task holds the worker until release and
		// the second fills the queue, so the caller's third submission must wait. Releasing lets
		// all three run and the caller return.
		pool.executeOrBlock(task);
		pool.executeOrBlock(task);
		Thread caller = new Thread() {
			public void run() {
				try {
					pool.executeOrBlock(task);
				} catch (InterruptedException e) {
				}
			}
		};
		caller.start();
		caller.join(200);
		assertEquals(Thread.State.WAITING, caller.getState());
		release.countDown();
		caller.join(5000);
		assertFalse(caller.isAlive());
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
