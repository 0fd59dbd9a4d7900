/*
 * Wraps a JedisPool with retrying list, key and sorted-set calls. The pool must be set through
 * setJedisPool before any call. Each operation borrows a connection via getJedis and closes it in
 * finally. On a JedisException it sleeps retryInterval through ThreadUtils.sleepQuietly and tries
 * again, up to retryTime attempts, then rethrows the last failure. Other runtime exceptions escape
 * at once.
 */
package com.telsarex.oms.commons.utils;

import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

public class JedisHelper {

	private JedisPool jedisPool = null;
	private long retryInterval = 1000;
	/**
	 * Counts attempts, not extra retries: with the defaults of 3 and 1000 ms, a call gives up
	 * after three tries and about three seconds of sleep, since the last failed attempt also
	 * sleeps.
	 */
	private int retryTime = 3;

	public void setJedisPool(JedisPool pool) {
		this.jedisPool = pool;
	}

	public void setRetryInterval(long retryInterval) {
		this.retryInterval = retryInterval;
	}

	public void setRetryTime(int retryTime) {
		this.retryTime = retryTime;
	}

	/**
	 * Each attempt borrows a fresh connection and returns it in finally; a JedisException, also one
	 * from borrowing, sleeps retryInterval and retries, up to retryTime attempts.
	 */
	public long push(String key, String... value) {
		RuntimeException exp = null;
		for (int i = 0; i < retryTime; i++) {
			Jedis jedis = null;
			try {
				jedis = getJedis();
				return jedis.lpush(key, value);
			} catch (JedisException e) {
				ThreadUtils.sleepQuietly(retryInterval);
				exp = e;
			} finally {
				if (jedis != null) {
					jedis.close();// 关闭本次
				}
			}
		}
		throw exp;
	}

	/**
	 * Removes from the head, the same end push inserts at, so items come back last-in first-out;
	 * Redis returns null for an empty or absent list.
	 */
	public String pop(String key) {
		RuntimeException exp = null;
		for (int i = 0; i < retryTime; i++) {
			Jedis jedis = null;
			try {
				jedis = getJedis();
				return jedis.lpop(key);
			} catch (JedisException e) {
				ThreadUtils.sleepQuietly(retryInterval);
				exp = e;
			} finally {
				if (jedis != null) {
					jedis.close();// 关闭本次
				}
			}
		}
		throw exp;
	}

	public long itemCount(String queue) {
		RuntimeException exp = null;
		for (int i = 0; i < retryTime; i++) {
			Jedis jedis = null;
			try {
				jedis = getJedis();
				return jedis.llen(queue);
			} catch (JedisException e) {
				ThreadUtils.sleepQuietly(retryInterval);
				exp = e;
			} finally {
				if (jedis != null) {
					jedis.close();// 关闭本次
				}
			}
		}
		throw exp;
	}

	public void delKey(String key) {
		RuntimeException exp = null;
		for (int i = 0; i < retryTime; i++) {
			Jedis jedis = null;
			try {
				jedis = getJedis();
				jedis.del(key);
				return;
			} catch (JedisException e) {
				ThreadUtils.sleepQuietly(retryInterval);
				exp = e;
			} finally {
				if (jedis != null) {
					jedis.close();// 关闭本次
				}
			}
		}
		throw exp;
	}

	/**
	 * Reads a sorted set by rank, not a list; start and end are inclusive and negative values
	 * count from the end, so 0 and -1 return every member.
	 */
	public Set<String> getRange(String key, int start, int end) {
		RuntimeException exp = null;
		for (int i = 0; i < retryTime; i++) {
			Jedis jedis = null;
			try {
				jedis = getJedis();
				return jedis.zrange(key, start, end);
			} catch (JedisException e) {
				ThreadUtils.sleepQuietly(retryInterval);
				exp = e;
			} finally {
				if (jedis != null) {
					jedis.close();// 关闭本次
				}
			}
		}
		throw exp;
	}

	private Jedis getJedis() {
		return jedisPool.getResource();
	}

	public static void main(String[] args) {
		JedisPool localhost = new JedisPool("localhost", 6379);
	}

}
