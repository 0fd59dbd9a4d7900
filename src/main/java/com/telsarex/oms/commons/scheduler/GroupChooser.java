/*
 * Lets the task pool choose each task's group, then the indexed unit within it.
 */
package com.telsarex.oms.commons.scheduler;

/**
 * 
 * Task 的分组策略和分组后执行线程的选择策略
 * 
 *
 */
public interface GroupChooser<T extends Task> {

	public Group chooseGroup(T t, SchedulerConfiguration configuration);

	public GroupUnit chooseExecutorIndex(Group group, int unitCount, T t);
}
