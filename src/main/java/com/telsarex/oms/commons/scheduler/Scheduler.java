/*
 * Runs tasks on a fixed set of threads, one per indexed unit of each group in the configuration.
 * Each thread repeatedly takes a batch for its unit from the shared TaskPool. When that batch is
 * empty and the pool holds fewer than maxCacheCount tasks, takeTasks asks the finder for more,
 * publishes them and takes again. applyNewConfiguration swaps the configuration and, when group
 * counts differ, stops all threads, merges their unrun tasks into a rebuilt pool and restarts. A
 * configuration, finder, executor and group chooser must be set before start.
 */
package com.telsarex.oms.commons.scheduler;

import com.telsarex.oms.commons.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

/**
 * 
 * 任务调度器, 该调度器不提供拉取特定任务或者抛出多组任务的直接方法, 当有新任务需要调度时, 增加 finder 即可. 
 * finder 只需要找到一部分任务即可, 其他任务可由 scheduler 在执行线程中动态拉取. 
 * 
 *
 */
public class Scheduler <T extends Task>{

	/**
	 * Volatile so executor threads read a configuration swapped in by applyNewConfiguration.
	 */
	private volatile SchedulerConfiguration configuration;
	
	/**
	 * 只需找出一部分数据即可, 剩余的由 runner 拉取即可
	 */
	private TaskFinder<T> finder;
	
	private TaskPool<T> taskPool = new TaskPool<T>();
	
	private TaskExecutor<T> executor;
	
	/**
	 * Read and written only inside synchronized methods; makes a second start a no-op until
	 * shutdownNow resets it.
	 */
	private boolean started = false;
	
	private List<ExecutorThread<T>> currentThreads = new ArrayList<ExecutorThread<T>>();
	
	/**
	 * For example, a count of 2 for group test1 starts units (test1,0) and (test1,1).
	 */
	public synchronized void start() {
		if (this.started) {
			return;
		}
		Map<Group, Integer> executorMap = this.configuration.getGroupExecutorCount();
		for (Map.Entry<Group, Integer> entry : executorMap.entrySet()) {
			Group group = entry.getKey();
			Integer count = entry.getValue();
			// A count of zero starts no thread for that group; a null count throws when unboxed.
			for (int i = 0; i < count.intValue(); i ++) {
				GroupUnit unit = new GroupUnit();
				unit.setGroup(group);
				unit.setIndex(i);
				ExecutorThread<T> executorThread = new ExecutorThread<T>(this, unit);
				executorThread.start();
				this.currentThreads.add(executorThread);
			}
		}
		this.started = true;
	}
	
	
	/**
	 * Returns the unrun rest of each thread's current batch, or an empty list when no thread runs.
	 */
	public synchronized List<T> shutdownNow() {
		if (this.currentThreads == null) {
			return null;
		}
		List<T> unfinishedTasks = new ArrayList<T>();
		// Every thread is told first, so each leaves its monitor at its next check instead of
		// taking it back before stopThread gets it.
		for (ExecutorThread<T> thread : this.currentThreads) {
			thread.stop = true;
		}
		for (ExecutorThread<T> thread : this.currentThreads) {
			// Blocks on the thread's monitor, so it returns only between tasks; the result is a
			// subList view of that batch.
			List<T> ts = thread.stopThread();
			if (ts != null) {
				unfinishedTasks.addAll(ts);
			}
		}
		this.currentThreads.clear();
		this.started = false;
		return unfinishedTasks;
	}

	/**
	 * 取出任务, 如果当前没有取到任务, 尝试进行重新查找
	 * 当 pool 中缓存的任务数已达上限时, 不进行查找, 返回 null
	 */
	private List<T> takeTasks(GroupUnit unit) {
		// Copied to a local so one take uses a single configuration even if the field is swapped
		// meanwhile.
		SchedulerConfiguration configuration = this.configuration;
		ScheduleMethod method = configuration.getMethod();
		int maxTaskPerExecutor = configuration.getMaxTaskPerExecutor();
		if (method == ScheduleMethod.SYNC) {
			List<T> tasks = this.taskPool.getTasks(unit, maxTaskPerExecutor);
			// A null list (unit not yet in the pool) and an empty one both lead to a find.
			if (CollectionUtils.isEmpty(tasks)) {
				int poolSize = this.taskPool.size();
				int maxCacheSize = configuration.getMaxCacheCount();
				// With maxCacheCount 10000 and 10000 tasks cached, no find runs and the thread
				// sleeps.
				if (poolSize >= maxCacheSize) {
					return null;
				}
				// The chooser may place found tasks in other units, so the second take can still
				// come back empty.
				List<T> ts = this.finder.find(unit, configuration);
				this.taskPool.publishTasks(ts, configuration);
				return this.taskPool.getTasks(unit, maxTaskPerExecutor);
			} else {
				return tasks;
			}
		} else {
			throw new RuntimeException("unsupported method : " + method);
		}
	}
	
	/**
	 * 
	 * 将要应用的配置和原有配置进行比较，如果其中的分组信息发生了变化，则进行停止处理，并将执行线程中和缓存中未完成的任务合并后
	 * 重新进行publish
	 * 
	 * 如果过程中发生了异常，将不能再工作
	 * 
	 * @param configuration
	 */
	public synchronized void applyNewConfiguration(SchedulerConfiguration configuration) {
		// Also true when no configuration exists yet, so the first call goes through the shutdown
		// branch with no threads.
		if (!isGroupMapChanged(configuration)) {
			//分组未改变则替换配置, 未启动时启动
			this.configuration = configuration;
			if (!this.started) {				
				start();
			}
		}
		else {
			//有状态变化，首先停止所有线程，并得到各执行线程中剩下的未完成任务
			List<T> tasks = shutdownNow();	
			//替换为新配置
			this.configuration = configuration;
			//重新分组
			taskPool.rebuildWithPriorTasks(tasks,configuration);
			if (!this.started) {				
				start();
			}
		}
	}
	
	/**
	 * 判断 Scheduler 中给定的 SchedulerConfiguration 中的分组信息和参数中的分组是否发生了变化
	 * 如果发生了变更则返回 true, 反之返回 false
	 * @param configuration
	 * @return
	 */
	private boolean isGroupMapChanged(SchedulerConfiguration configuration) {
		if (this.configuration == null) {
			return true;
		}
		Map<Group, Integer> oldCounts = this.configuration.getGroupExecutorCount();
		Map<Group, Integer> newCounts = configuration.getGroupExecutorCount();
		// {test1:2} against {test1:1, test2:1} differs already in size; with equal sizes, each old
		// group's count must match.
		if (oldCounts.size() != newCounts.size()) {
			return true;
		}
		for (Map.Entry<Group, Integer> oldEntry : oldCounts.entrySet()) {
			Group group = oldEntry.getKey();
			Integer count = oldEntry.getValue();
			if (!ObjectUtils.equals(count, newCounts.get(group))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Serves one unit; its own monitor covers the stop check, batch take, sleep and each task, so
	 * stopThread sees a consistent index.
	 */
	private static class ExecutorThread <T extends Task> extends Thread {
		
		private Scheduler<T> scheduler;
		
		private GroupUnit unit;
				
		private volatile boolean stop = false;
		
		/**
		 * Number of tasks of the current batch already run, failed ones included.
		 */
		private volatile int index = 0;  
		
		private volatile List<T> tasks  = null;
		
		/**
		 * 停止线程, 并返回当前批次中尚未执行的任务
		 */
		public synchronized List<T> stopThread()
		{
			this.stop = true;
			// Breaks the thread out of a sleep or other interruptible wait.
			interrupt();
			if (this.tasks == null || this.tasks.size() == 0) {
				return null;
			}
			else {
				if (this.index >= this.tasks.size()) {
					return null;
				}
				else {
					return this.tasks.subList(this.index, this.tasks.size());
				}
			}
		}
		

		
		public ExecutorThread(Scheduler<T> scheduler, GroupUnit unit) {
			this.scheduler = scheduler;
			this.unit = unit;
		}
		
		@Override
		public void run() {
			while (true) {
				try {
					synchronized (this) {
						if (this.stop) {
							break;
						}
						else {
							List<T> tasks = this.scheduler.takeTasks(this.unit);
							this.tasks = tasks;
							this.index = 0;
							if (tasks == null || tasks.size() == 0) {
								// Sleeps sleepTimeWhenNoTask milliseconds while holding the
								// monitor.
								Thread.sleep(this.scheduler.getConfiguration().getSleepTimeWhenNoTask()); 
								continue;
							}
						}
					}
					for (T task : this.tasks) {
						synchronized (this) {
							if (this.stop) {
								return;
							}
							try {
								doTask(task);
							} catch (RuntimeException e) {
								// A failing task is reported as an uncaught one would be, and the
								// rest of the batch still runs.
								getUncaughtExceptionHandler().uncaughtException(this, e);
							}
							// Advanced after the task and still under the monitor, so stopThread
							// never hands back a task that has run.
							this.index ++;
						}
					}
				}
				catch (Exception e) {
					// Any other exception, such as one from the finder, is swallowed and the loop
					// takes a new batch.
					if(e instanceof InterruptedException && this.stop)
					{
						return;
					}
				}
			}
		}
		
		private void doTask(T task) {
			this.scheduler.getExecutor().execute(task);
		}
		
	}


	public SchedulerConfiguration getConfiguration() {
		return configuration;
	}


	public TaskFinder<T> getFinder() {
		return finder;
	}


	public TaskPool<T> getTaskPool() {
		return taskPool;
	}


	public TaskExecutor<T> getExecutor() {
		return executor;
	}


	public boolean isStarted() {
		return started;
	}


	/**
	 * Replaces the configuration with no group comparison or thread restart.
	 */
	public void setConfiguration(SchedulerConfiguration configuration) {
		this.configuration = configuration;
	}


	public void setFinder(TaskFinder<T> finder) {
		this.finder = finder;
	}


	public void setExecutor(TaskExecutor<T> executor) {
		this.executor = executor;
	}
	
	/**
	 * The chooser lives in the pool, which uses it in publishTask.
	 */
	public void setGroupChooser(GroupChooser<T> chooser) {
		this.taskPool.setChooser(chooser);
	}
	
	
}
