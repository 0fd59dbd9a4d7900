/*
 * Starts a local redis-server with persistence off on a port found by binding and closing a
 * ServerSocket, then tests JedisHelper's list, sorted-set and retry behaviour through a shared
 * JedisPool. setUp flushes all data and resets command statistics before each test, so the call
 * counts read from INFO commandstats belong to that test alone. A refused or unreachable command
 * must be retried, taking at least 150 ms with a 50 ms interval, before its exception reaches the
 * caller.
 */
package com.telsarex.oms.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Runs against a real redis-server (Debian's package), started on a free loopback port.
 */
public class JedisHelperTest {

	private static Process server;
	private static JedisPool pool;
	private final JedisHelper helper = new JedisHelper();

	@BeforeClass
	public static void startRedis() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		server = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
				"--save", "", "--appendonly", "no").redirectErrorStream(true).start();
		pool = new JedisPool("127.0.0.1", port);
		// Tries up to 101 times, 50 ms apart, until a connection succeeds; the last connection
		// failure is rethrown.
		for (int i = 0;; i++) {
			try {
				pool.getResource().close();
				return;
			} catch (JedisConnectionException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopRedis() {
		pool.close();
		server.destroy();
	}

	@Before
	public void setUp() {
		Jedis jedis = pool.getResource();
		jedis.flushAll();
		jedis.configResetStat();
		jedis.close();
		helper.setJedisPool(pool);
		helper.setRetryInterval(50);
	}

	@Test
	public void listAndSortedSetCommands() {
		// push returns the list's new length. pop takes the most recently pushed item first (c, b,
		// a), and gives null on an emptied or absent key.
		assertEquals(3, helper.push("q", "a", "b", "c"));
		assertEquals(3, helper.itemCount("q"));
		assertEquals("c", helper.pop("q"));
		assertEquals("b", helper.pop("q"));
		assertEquals("a", helper.pop("q"));
		assertNull(helper.pop("q"));
		assertNull(helper.pop("absent"));

		helper.push("gone", "x");
		helper.delKey("gone");
		assertEquals(0, helper.itemCount("gone"));

		Jedis jedis = pool.getResource();
		jedis.zadd("z", 3, "three");
		jedis.zadd("z", 1, "one");
		jedis.zadd("z", 2, "two");
		jedis.close();
		// Members are ranked by ascending score, so 0..1 gives one and two, and -1..-1 counts from
		// the end to give three.
		assertEquals(new LinkedHashSet<String>(Arrays.asList("one", "two")), helper.getRange("z", 0, 1));
		assertEquals(new LinkedHashSet<String>(Arrays.asList("three")), helper.getRange("z", -1, -1));
	}

	@Test
	public void refusedCommandIsRetriedThenThrown() throws Exception {
		Jedis jedis = pool.getResource();
		jedis.zadd("z", 1, "one");
		jedis.close();
		long started = System.currentTimeMillis();
		try {
			// The key holds a sorted set, so the server refuses the list pop with WRONGTYPE.
			helper.pop("z");
			fail("expected WRONGTYPE");
		} catch (JedisDataException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("WRONGTYPE"));
		}
		assertTrue(System.currentTimeMillis() - started >= 150);
		jedis = pool.getResource();
		String stats = jedis.info("commandstats");
		jedis.close();
		// The trailing comma keeps a count such as 30 from matching.
		assertTrue(stats, stats.contains("cmdstat_lpop:calls=3,"));

		// The port is closed again before use, so connections are expected to fail; itemCount must
		// retry and then throw JedisConnectionException.
		ServerSocket socket = new ServerSocket(0);
		JedisHelper unreachable = new JedisHelper();
		unreachable.setJedisPool(new JedisPool("127.0.0.1", socket.getLocalPort()));
		socket.close();
		unreachable.setRetryInterval(50);
		started = System.currentTimeMillis();
		try {
			unreachable.itemCount("q");
			fail("expected no connection");
		} catch (JedisConnectionException e) {
		}
		assertTrue(System.currentTimeMillis() - started >= 150);
	}
}
