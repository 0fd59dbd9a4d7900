/*
 * Sleeps, swallowing interruption; zero or negative durations return at once.
 */
package com.telsarex.oms.commons.utils;

public class ThreadUtils {
	public static void sleepQuietly(long millis) {
		if (millis <= 0) {
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
