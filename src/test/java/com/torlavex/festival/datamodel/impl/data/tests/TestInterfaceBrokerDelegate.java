/*
 * Stands in for InterfaceBrokerDelegate with a dynamic proxy. Any method of the proxy returns the
 * value mapped to its first argument, or that argument itself when no mapping exists. Mappings
 * live in one static map shared by all proxies, and nothing here removes them.
 */
package com.torlavex.festival.datamodel.impl.data.tests;

import com.torlavex.festival.datamodel.impl.base.InterfaceBrokerDelegate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class TestInterfaceBrokerDelegate implements InvocationHandler
{
    static Map<Object, Object> instanceMap = new HashMap<Object, Object>();

    public static InterfaceBrokerDelegate getTestInterfaceBroker()
    {
        return (InterfaceBrokerDelegate) Proxy.newProxyInstance(InterfaceBrokerDelegate.class.getClassLoader(),
                                                                new Class[]{InterfaceBrokerDelegate.class},
                                                                new TestInterfaceBrokerDelegate());
    }

    public static void addInstanceMap(Object received, Object returned)
    {
        instanceMap.put(received, returned);
    }


    /**
     * Every method called must take at least one argument, since args is null for a call with no
     * arguments.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        Object received = args[0];
        Object returned = instanceMap.get(received);
        if (returned == null)
        {
            returned = received;
        }

        return returned;
    }
}
