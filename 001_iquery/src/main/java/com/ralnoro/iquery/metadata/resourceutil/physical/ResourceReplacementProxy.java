package com.ralnoro.iquery.metadata.resourceutil.physical;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes stand-ins for resources during resource replacement. When resources are replaced in two
 * steps (each old resource by a stand-in, then each stand-in by its new resource) a new resource
 * that is also an old one is not replaced twice. A stand-in has the interfaces of its resource and
 * hands every call on to it, but it is an object of its own: it equals only itself.
 */
public final class ResourceReplacementProxy implements InvocationHandler {

    /** The resource the stand-in stands for. */
    private final Object _target;

    private ResourceReplacementProxy(Object target) {
        _target = target;
    }

    /**
     * Makes a stand-in for the resource.
     *
     * @param target the resource
     * @return an object with all the interfaces of the resource, distinct from it
     */
    public static Object createProxy(Object target) {
        if (target == null) {
            throw new IllegalArgumentException("No resource to stand in for");
        }
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        // Superclasses are walked because getInterfaces lists only the interfaces a class declares
        // itself.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            addInterfaces(c, interfaces);
        }
        // The proxy is made with the resource's class loader, so its interfaces must be visible
        // from that loader.
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[interfaces.size()]),
            new ResourceReplacementProxy(target));
    }

    private static void addInterfaces(Class<?> c, Set<Class<?>> interfaces) {
        for (Class<?> i : c.getInterfaces()) {
            // only public interfaces, so that the stand-in class can be made in any package
            if (java.lang.reflect.Modifier.isPublic(i.getModifiers()) && interfaces.add(i)) {
                addInterfaces(i, interfaces);
            }
        }
    }

    /**
     * Equality, hash code and text are the stand-in's own; every other call goes to the resource.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Object out;
        if ("equals".equals(name) && args != null && args.length == 1 && method.getParameterTypes()[0] == Object.class) {
            out = Boolean.valueOf(proxy == args[0]);
        } else if ("hashCode".equals(name) && (args == null || args.length == 0)) {
            // This agrees with the identity equals above.
            out = Integer.valueOf(System.identityHashCode(proxy));
        } else if ("toString".equals(name) && (args == null || args.length == 0)) {
            out = "Proxy for " + _target;
        } else {
            try {
                out = method.invoke(_target, args);
            } catch (InvocationTargetException e) {
                // The wrapper is unwrapped so that callers see the resource's own exception, not
                // the reflection wrapper.
                throw e.getTargetException();
            }
        }
        return out;
    }
}
