/*
 * Creates a java.lang.reflect.Proxy implementing the given interfaces, routing every call to the
 * handler.
 */
package com.dralerio.helper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ProxyFactory {

    public static Object newProxy(ClassLoader loader, Class[] interfaces, InvocationHandler handler) {
        return Proxy.newProxyInstance(loader, interfaces, handler);
    }
}
