package com.telsarex.oms.commons.log;

import java.util.List;

/**
 * <p>
 * 记录切入点信息
 * </p>
 * 
 */
public class LogPoint {
    
    private LogContext logContext;
    
    private PointEvent event;
    
    private List<LogListener> listeners;

    private String pointName;

    /**
     * 切入点对象
     * @param pointName 
     * @param logContext
     * @param event
     * @param listeners
     */
    public LogPoint(String pointName,LogContext logContext, PointEvent event, List<LogListener> listeners) {
        this.logContext = logContext;
        this.event = event;
        this.listeners = listeners;
        // The event is linked back to this point here, before LogContext.createPoint tells any
        // listener of the start.
        event.setLogPoint(this);
        this.pointName = pointName;
    }

    /**
     * 切入点记录结束
     */
    public void end() {
        // A null list means the owning context had no listeners when the point was created.
        if (listeners==null)
            return;
        for (LogListener listener:listeners) {
            listener.onPointEnd(event);
        }
    }

    public LogContext getLogContext() {
        return logContext;
    }

    public String getPointName() {
        return pointName;
    }

}
