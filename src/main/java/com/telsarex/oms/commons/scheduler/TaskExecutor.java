/*
 * Runs one task; each executor thread calls execute once per task taken.
 */
package com.telsarex.oms.commons.scheduler;

/**
 * 
 * 任务执行器
 * 
 *
 */
public interface TaskExecutor<T extends Task> {

	public void execute(T task);
}
