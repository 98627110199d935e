/*
 * Wraps a commons-logging log of the name in a proxy that forwards each call and rethrows the
 * call's own exception.
 */
package com.cyderex.rtx.log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the runtime host's log factory: hands out commons-logging logs as host logs.
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class clazz) {
		return getLog(clazz.getName());
	}

	public static Log getLog(String name) {
		final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(name);
		return (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class[] { Log.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							return method.invoke(log, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}
}
