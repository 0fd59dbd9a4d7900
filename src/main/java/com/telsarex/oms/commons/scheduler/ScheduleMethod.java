/*
 * Scheduling modes; takeTasks serves only SYNC and throws for any other value.
 */
package com.telsarex.oms.commons.scheduler;

public enum ScheduleMethod {

	SYNC, ASYNC

}
