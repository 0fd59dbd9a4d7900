package com.telsarex.oms.commons.scheduler;

/**
 * 需要被 Scheduler 执行的任务
 *
 */
public interface Task {

}
