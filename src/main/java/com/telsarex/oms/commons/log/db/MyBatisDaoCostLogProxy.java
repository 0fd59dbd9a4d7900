package com.telsarex.oms.commons.log.db;

import com.telsarex.oms.commons.log.LogPoint;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MyBatis DAO方法耗时记录代理
 * 
 */

public class MyBatisDaoCostLogProxy implements InvocationHandler {

    private Object target;

    private Object proxy;

    /**
     * Built once from Object's public methods so calls like toString or hashCode go straight
     * through untimed.
     */
    private static Set<Method> objectMethods = new HashSet<Method>();

    public Object getProxy() {
        return proxy;
    }

    static {
        Method[] methods = Object.class.getMethods();
        for (Method method : methods)
            objectMethods.add(method);
    }

    public MyBatisDaoCostLogProxy(Object target, Class<?>[] interfaces) {
        this.target = target;
        // The proxy uses the target's class loader and exposes only the given interfaces.
        this.proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (objectMethods.contains(method)) {
            return invokeTarget(method, args);
        }
        Class<?> clazz = method.getDeclaringClass();
        // Point name is the simple declaring type name plus the method name, for example
        // UserDao.findById.
        String name = clazz.getSimpleName() + "." + method.getName();

        // With no context on this thread the list is empty, so the call runs untimed.
        List<LogPoint> logPoints = SpringMethodLogPointAop.createLogPoints(name);
        // The finally block closes every point even when the call throws; a failing listener is
        // swallowed so that one point's end cannot stop the others or mask the call's result.
        try {
            return invokeTarget(method, args);
        } finally {
            SpringMethodLogPointAop.endLogPoints(logPoints);
        }
    }

    /**
     * Calls the DAO and hands on its own exception, not the InvocationTargetException around it.
     */
    private Object invokeTarget(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

}
