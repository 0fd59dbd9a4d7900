/*
 * Holds a named context's listeners and tells them when the context starts, when it ends and when
 * a point is created in it. start and end return at once while no listener has been added, so
 * listeners must be added before these calls.
 */
package com.telsarex.oms.commons.log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 上下文定义
 * </p>
 * 
 */
public class LogContext {

    private String          name;

    private LogContextEvent event=null;

    private List<LogListener> listeners = null;

    public String getName() {
        return name;
    }

  
    public LogContext(String name) {
        super();
        this.name = name;
    }

    /**
     * 启动记录信息的上下文
     */
    public void start() {
        if (listeners==null)
            return;
        // start makes a new event on each call, and end reuses it, so the start and end listeners
        // receive the same event and creation time.
        event = new LogContextEvent(this);
        for(LogListener lis: listeners) {
            lis.onContextStart(event);
        }
    }

    /**
     * 
     * @param name 创建一个LogPoint对象
     * @return LogPoint
     */
    public LogPoint createPoint(String name) {
        PointEvent event = new PointEvent();
        event.setEventName(name);
        // When a listener list exists, the point holds that same list, so listeners added
        // afterwards also receive its end.
        LogPoint point = new LogPoint(name, this, event, listeners);
        if (listeners!=null) {
            for(LogListener lis: listeners) {
                lis.onPointStart(event);
            }
        }
        return point;
    }

    /**
     * 结束记录信息的上下文
     */
    public void end() {
        if (listeners==null) 
            return;
        this.event = event == null ? new LogContextEvent(this):event;
        for (LogListener lis:listeners) {
            lis.onContextEnd(event);
        }
    }

    /**
     * 增加一个日志监听器
     * @param listener
     */
    public void addListener(LogListener listener) {
        if (listeners==null) {
            listeners = new ArrayList<LogListener>();
        }
        listeners.add(listener);
    }

}
