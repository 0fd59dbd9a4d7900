/*
 * Keeps, for each thread, its own map from name to LogContext. get builds the map and the named
 * context on first use, and later calls return that same instance. remove deletes a context and
 * drops the thread's map once it is empty, so list then returns null and contains returns false
 * until get is called again.
 */
package com.telsarex.oms.commons.log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 线程内跟踪上下文产生器
 * </p>
 * 
 */
public class ContextGenerator {

    private static ThreadLocal<Map<String, LogContext>> local = new ThreadLocal<Map<String, LogContext>>();

    /**
     * 
     * @return 返回一个集合，当前线程没有上下文时返回null
     */
    public static Collection<LogContext> list() {
        // Returns null, not an empty collection, when this thread has no map.
        if (local.get() == null) {
            return null;
        }
        // The returned values view follows later get and remove calls on this thread.
        return local.get().values();
    }

    /**
     * 
     * @param name 根据名字删除集合中对应的上下文
     */
    public static void remove(String name) {
        if (local.get() == null) {
            return;
        }
        Map<String, LogContext> map = local.get();
        if (map != null) {
            map.remove(name);
            if (map.size() == 0) {
                local.remove();
            }
        } else {
            local.remove();
        }
    }

    /**
     * 
     * @param name 判断根据name判断ThreadLocal集合中是否包含指定上下文
     * @return 存在返回true，否则返回false
     */
    public static boolean contains(String name) {
        return local.get() != null && local.get().containsKey(name);
    }

    /**
     * 
     * @param name 获取指定的上下文，如果没有就添加一个新的
     * @return LogContext
     */
    public static LogContext get(String name) {
        if (local.get() == null) {
            Map<String, LogContext> map = new HashMap<String, LogContext>();
            local.set(map);
        }
        final Map<String, LogContext> map = local.get();
        if (map.get(name) == null) {
            LogContext context = new LogContext(name);
            map.put(name, context);
        }
        return map.get(name);
    }

}
