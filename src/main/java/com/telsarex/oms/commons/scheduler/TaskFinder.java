package com.telsarex.oms.commons.scheduler;

import java.util.List;

/**
 * 
 * 任务查找者
 * 
 *
 */
public interface TaskFinder<T extends Task> {

	/**
	 * 提供 unit 信息, 方便进行简化查找, 至于如何使用 unit, 完全由实现者定义
	 */
	public List<T> find(GroupUnit unit, SchedulerConfiguration configuration);
	
}
