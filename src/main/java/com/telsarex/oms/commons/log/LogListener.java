package com.telsarex.oms.commons.log;

/**
 * <p>
 * 跟踪日志监听器
 * </p>
 * 
 */

public interface LogListener {
    /**
     * 切入点开始时
     * 
     * @param event
     */
    public abstract void onPointStart(PointEvent event);

    /**
     * 切入点结束时
     * 
     * @param event
     */
    public abstract void onPointEnd(PointEvent event);

    /**
     * 上下文开始时
     * 
     * @param event
     */
    public abstract void onContextStart(LogContextEvent event);

    /**
     * 上下文结束时
     * 
     * @param event
     *            日志事件
     */
    public abstract void onContextEnd(final LogContextEvent event);

    /**
     * 构造一个新的实例
     * 
     * @return 此监听器的新实例
     */
    public LogListener newInstance();

}
