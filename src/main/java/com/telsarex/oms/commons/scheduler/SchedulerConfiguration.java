/*
 * Holds the scheduling settings read by Scheduler and TaskPool, plus a name index of the groups
 * built from the group-to-thread-count map.
 */
package com.telsarex.oms.commons.scheduler;

import java.util.HashMap;
import java.util.Map;

public class SchedulerConfiguration {
	
	/**
	 * 任务调度模式
	 */
	private ScheduleMethod method;
	
	/**
	 * 每个执行线程每次执行的任务最大数量
	 */
	private int maxTaskPerExecutor;
	
	/**
	 * 每次查找的最大任务数
	 */
	private int maxTaskPerFind;
	
	/**
	 * 缓存池最大数量
	 */
	private int maxCacheCount;
	
	/**
	 * 没任务时睡眠的时间, 单位毫秒
	 */
	private long sleepTimeWhenNoTask;
	
	/**
	 * Keys define the groups; each value is the number of executor units started for that group.
	 */
	private Map<Group,Integer> groupExecutorCount = null;
	
	/**
	 * Filled only by setGroupExecutorCount; until then getGroup throws on the null map.
	 */
	private Map<String, Group> groupMap = null;

	public ScheduleMethod getMethod() {
		return method;
	}

	public void setMethod(ScheduleMethod method) {
		this.method = method;
	}

	public int getMaxTaskPerExecutor() {
		return maxTaskPerExecutor;
	}

	public void setMaxTaskPerExecutor(int maxTaskPerExecutor) {
		this.maxTaskPerExecutor = maxTaskPerExecutor;
	}

	public int getMaxTaskPerFind() {
		return maxTaskPerFind;
	}

	public void setMaxTaskPerFind(int maxTaskPerFind) {
		this.maxTaskPerFind = maxTaskPerFind;
	}

	public int getMaxCacheCount() {
		return maxCacheCount;
	}

	public void setMaxCacheCount(int maxCacheCount) {
		this.maxCacheCount = maxCacheCount;
	}

	public long getSleepTimeWhenNoTask() {
		return sleepTimeWhenNoTask;
	}

	public void setSleepTimeWhenNoTask(long sleepTimeWhenNoTask) {
		this.sleepTimeWhenNoTask = sleepTimeWhenNoTask;
	}

	public Map<Group, Integer> getGroupExecutorCount() {
		return groupExecutorCount;
	}

	/**
	 * Rebuilds the name index on every call; for groups sharing a name, the one iterated last
	 * wins.
	 */
	public void setGroupExecutorCount(Map<Group, Integer> groupExecutorCount) {
		this.groupExecutorCount = groupExecutorCount;
		this.groupMap = new HashMap<String, Group>();
		for (Group group : groupExecutorCount.keySet()) {
			this.groupMap.put(group.getName(), group);
		}
	}
	
	/**
	 * Returns null for a name not in the current groups.
	 */
	public Group getGroup(String name) {
		return this.groupMap.get(name);
	}
	
}
