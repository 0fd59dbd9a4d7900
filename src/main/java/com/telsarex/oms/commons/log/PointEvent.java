/*
 * Carries a point's name, its creation time in wall-clock and nanoTime form, and a link back to
 * its LogPoint. The point and context names are read through that link.
 */
package com.telsarex.oms.commons.log;

import java.util.Date;

/**
 * <p>
 * 切入点信息
 * </p>
 * 
 */
public class PointEvent {

    private String eventName;
    
    private Date created = new Date();
    
    private Long nanoTime = System.nanoTime();
    
    private LogPoint logPoint;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * LogContext.createPoint links the event to its point before any listener receives it.
     */
    public String getPointName() {
        // Throws NullPointerException if setLogPoint has not been called yet.
        return logPoint.getPointName();
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setLogPoint(LogPoint lp) {
        logPoint = lp;
    }

    public String getContextName() {
        return logPoint.getLogContext().getName();
    }

    public Long getNanoTime() {
        return nanoTime;
    }
    
}
