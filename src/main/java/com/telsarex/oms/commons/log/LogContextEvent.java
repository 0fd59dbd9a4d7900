/*
 * Records the wall-clock time and a nanoTime reading when created, and names the context it
 * belongs to. The nanoTime value only means something when compared with other nanoTime readings.
 */
package com.telsarex.oms.commons.log;

import java.util.Date;

/**
 * <p>
 * 事件定义
 * </p>
 * 
 */
public class LogContextEvent {

    private Date created = new Date();

    private Long nanoTime = System.nanoTime();

    private LogContext logContext;

    /**
     * 时间事件
     * @param logContext 
     */
    public LogContextEvent(LogContext logContext) {
        this.logContext = logContext;
    }

    public String getContextName() {
        return logContext.getName();
    }

    public Date getCreated() {
        return created;
    }

    public Long getNanoTime() {
        return nanoTime;
    }

}
