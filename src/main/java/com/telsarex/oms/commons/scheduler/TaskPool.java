package com.telsarex.oms.commons.scheduler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * cachedTaskCount is the number of tasks cached in all lists, the size checked against
 * maxCacheCount.
 */
public class TaskPool <T extends Task> {
	
	
	private AtomicInteger cachedTaskCount = new AtomicInteger(0);
	
	private GroupChooser<T> chooser;
	
	/**
	 * 运用一个极度简化的两级 map:
	 * taskMap
	 * 		|---group1
	 * 				|---groupUnit1
	 * 						|---list<x>
	 * 				|---groupUnit2
	 * 						|---list<y>
	 * 		|---group2
	 * 				|---groupUnit3
	 * 						|---list<z>
	 * 
	 * 备注: 
	 * 内部的信息更新操作, 使用 synchronized 关键字进行子方法的互斥
	 */
	private volatile Map<Group, Map<GroupUnit, LinkedList<T>>> taskMap = new ConcurrentHashMap<Group, Map<GroupUnit, LinkedList<T>>>();
	
	/**
	 * 读写互斥方便整个 pool 的稳健读取
	 */
	private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();

	/**
	 * Readers and publishers share the read lock and lock each list on their own; only a rebuild
	 * takes the write lock and replaces the whole map.
	 */
	private Lock readLock = rwlock.readLock();
	private Lock writeLock = rwlock.writeLock();
	
	public void setChooser(GroupChooser<T> chooser) {
		this.chooser = chooser;
	}
	
	/**
	 * 取出最多 size 个任务, 如果不存在对应的任务列表, 返回 null
	 */
	public List<T> getTasks(GroupUnit unit, int size) {
		/**
		 * 1, 根据 unit 信息从 taskMap 中取出对应的 LinkedList
		 * 2, 提取最多 size 个对象, 并将需要提取的元素从 LinkedList 中移除掉
		 */
		
		readLock.lock();

		try
		{
			Group group = unit.getGroup();
			Map<GroupUnit, LinkedList<T>> unitMap = taskMap.get(group);
			if (unitMap == null) {
				return null;
			}
			LinkedList<T> list = unitMap.get(unit);
			if (list == null) {
				return null;
			}
			List<T> result = new ArrayList<T>();
			synchronized (list) {
				int listSize = list.size();
				// Takes min(size, listSize); for example, a size of 1000 and 2500 cached tasks
				// leaves 1500.
				int count = Math.min(size, listSize);
				for (int i=0; i<count; i++) {
					T t = list.poll();
					if(t == null){
						break;
					}
					result.add(t);
					cachedTaskCount.addAndGet(-1);
				}
				return result;
			}
		}finally{
			readLock.unlock();
		}
	}
	
	/**
	 * 将 tasks 按照 chooser 以及 configuration 进行分组,
	 * 并放入 taskMap 中
	 * 
	 * 如果 tasks 为 null, 则啥都不做
	 */
	public void publishTasks(List<T> tasks, SchedulerConfiguration configuration) {

		if (tasks == null) {
			return;
		}
		
		readLock.lock();
		
		try {
			publishEachTask(tasks,configuration);
		} finally {
			readLock.unlock();
		}
		
	}
	
	private void publishEachTask(List<T> tasks, SchedulerConfiguration configuration) {
		for (T task : tasks) {
			publishTask(task, configuration);
		}
	}
	
	/**
	 * 
	 * 重新构造taskMap，提供全部的存活任务，最新的配置信息
	 * 
	 * 
	 * @param tasks
	 * @param configuration
	 */
	public void rebuildWithPriorTasks(List<T> tasks, SchedulerConfiguration configuration)
	{
		writeLock.lock();
		
		try{
			// Old lists are republished under the new configuration, so a task may move to another
			// group or unit. Leftover batch tasks go first, ahead of the cached ones.
			Map<Group, Map<GroupUnit, LinkedList<T>>> oldTaskMap = taskMap;
			//重构 taskMap			
			taskMap = new ConcurrentHashMap<Group, Map<GroupUnit, LinkedList<T>>>();
			// Every task is counted again as it is republished below.
			cachedTaskCount.set(0);
			//先存入未处理完的任务
			publishEachTask(tasks,configuration);
			//再存入原 taskMap 中缓存的任务
			for (Map.Entry<Group, Map<GroupUnit, LinkedList<T>>> groupEntry : oldTaskMap.entrySet()) {
				Map<GroupUnit, LinkedList<T>> unitMap = groupEntry.getValue();
				if (unitMap == null) {
					continue;
				}
				for (Map.Entry<GroupUnit, LinkedList<T>> unitEntry : unitMap.entrySet()) {
					LinkedList<T> ts = unitEntry.getValue();
					if (ts == null) {
						continue;
					}
					publishEachTask(ts,configuration);
				}			
			}
		}finally
		{
			writeLock.unlock();
		}	
	}
	
	/**
	 * 按照规则来对任务进行分组和组内索引分类
	 */
	private void publishTask(T task, SchedulerConfiguration configuration) {
		/**
		 * 1, 由 chooser 选出任务所属的 group
		 * 2, 由 chooser 根据 group 的执行线程数选出具体的 unit
		 * 3, 将任务放入该 unit 对应的任务列表
		 */
		Map<Group,Integer> map = configuration.getGroupExecutorCount();
		Group group = chooser.chooseGroup(task, configuration);
		if (group == null) {
			return;
		}
		// Throws NullPointerException if the chosen group has no executor count in this
		// configuration.
		int count = map.get(group).intValue();
		GroupUnit unit = chooser.chooseExecutorIndex(group, count, task);
		if (unit == null) {
			return;
		}
		// Double-checked creation under a lock keeps two publishers from each installing a list
		// and losing one list's tasks.
		if (this.taskMap.get(group) == null) {
			synchronized (this.taskMap) {
				if (this.taskMap.get(group) == null) {
					this.taskMap.put(group, new ConcurrentHashMap<GroupUnit, LinkedList<T>>());
				}				
			}
		}
		Map<GroupUnit, LinkedList<T>> unitMap = this.taskMap.get(group);
		
		if (unitMap.get(unit) == null) {
			synchronized (unitMap) {
				if (unitMap.get(unit) == null) {
					unitMap.put(unit, new LinkedList<T>());
				}				
			}
		}
		LinkedList<T> list = unitMap.get(unit);
		synchronized (list) {
			list.offer(task);			
		}
		// The count is raised only for queued tasks; tasks dropped for a null group or unit are
		// not counted.
		cachedTaskCount.addAndGet(1);
	}
	
	public int size(){
		return cachedTaskCount.get();
	}
	
	
}
