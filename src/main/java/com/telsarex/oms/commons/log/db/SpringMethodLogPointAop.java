package com.telsarex.oms.commons.log.db;

import com.telsarex.oms.commons.log.ContextGenerator;
import com.telsarex.oms.commons.log.LogContext;
import com.telsarex.oms.commons.log.LogPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Opens and ends points around a piece of work in every context of the calling thread; the log
 * appenders time each write with it.
 */
public class SpringMethodLogPointAop {

    /**
     * 
     * @param name 切入点名称
     * @return 当前线程每个上下文中新建的切入点, 没有上下文时为空集合
     */
    public static List<LogPoint> createLogPoints(String name) {
        Collection<LogContext> contexts = ContextGenerator.list();
        if (contexts == null) {
            return new ArrayList<LogPoint>(0);
        }
        List<LogPoint> logPoints = new ArrayList<LogPoint>(contexts.size());
        for (LogContext context : contexts) {
            logPoints.add(context.createPoint(name));
        }
        return logPoints;
    }

    /**
     * Ends every point; a failing listener is swallowed so that it stops neither the other points
     * nor the caller's work.
     */
    public static void endLogPoints(List<LogPoint> logPoints) {
        for (LogPoint lp : logPoints) {
            try {
                lp.end();
            } catch (Exception e) {
            }
        }
    }

}
