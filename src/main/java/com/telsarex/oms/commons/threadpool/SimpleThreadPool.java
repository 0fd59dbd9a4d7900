package com.telsarex.oms.commons.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fixed pool of non-daemon workers sharing one bounded queue; workers are never stopped, so they
 * keep the JVM alive.
 */
public class SimpleThreadPool {

	private BlockingQueue<Runnable> queue = null;
	private int maxThreadCount;

	public SimpleThreadPool(int threadCount, int bufferSize) {
		this.maxThreadCount = threadCount;
		this.queue = new LinkedBlockingQueue<Runnable>(bufferSize);

		// Each worker loops forever; an exception from a task is reported as an uncaught one would
		// be, and the worker survives and takes the next one.
		for (int count = 0; count < maxThreadCount; count++) {
			new Thread() {
				public void run() {
					while (true) {
						try {
							doRunnable();
						} catch (Exception e) {
							getUncaughtExceptionHandler().uncaughtException(this, e);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Blocks until a task is queued; the task runs on this worker thread.
	 */
	private void doRunnable() throws InterruptedException {
		Runnable runnable = queue.take();
		runnable.run();
	}

	/**
	 * 丢入队列之中，若正满则阻塞
	 * 
	 * @param runnable
	 * @throws InterruptedException
	 */
	public void executeOrBlock(Runnable runnable) throws InterruptedException {
		queue.put(runnable);
	}
	
	public static void main(String[] args) throws Exception{
		SimpleThreadPool p =new SimpleThreadPool(1, 10);
		p.executeOrBlock(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("xxx");
			}
		});
	}
}
