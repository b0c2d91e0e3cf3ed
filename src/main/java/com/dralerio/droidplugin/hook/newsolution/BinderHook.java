package com.dralerio.droidplugin.hook.newsolution;

import android.content.Context;
import android.os.IInterface;

import com.dralerio.droidplugin.hook.HookFactory;
import com.dralerio.droidplugin.hook.MethodHook;
import com.dralerio.helper.ProxyFactory;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lanrovex.ClassUtils;

/**
 * Invocation handler over a real service interface. registerHooks() fills the handler map (key:
 * binder method name); a method without a handler, a disabled hook or the global switch off passes
 * the call straight to the real service.
 */
public abstract class BinderHook implements InvocationHandler {

    /** The one handler map, under every name the hook files use. */
    protected final Map<String, MethodHook> hookMap = new ConcurrentHashMap<>();
    /**
     * All four names refer to the same map object, so a handler put through any of them is seen by
     * invoke().
     */
    protected final Map<String, MethodHook> methodHandlers = hookMap, hooks = hookMap, methodHooks = hookMap,
            sHookFactories = hookMap;
    /** The host Context, under every name the hook files use. */
    protected final Context context, mContext, hostContext;
    final IInterface base;

    BinderHook(Context context, IInterface base) {
        this.context = this.mContext = this.hostContext = context;
        this.base = base;
    }

    protected abstract void registerHooks();

    protected abstract boolean isEnabled();

    /** Registers the handlers and returns a proxy over every interface of the real service. */
    IInterface createProxy() {
        // The map is filled before the proxy exists, so no call can reach invoke() with an empty
        // map.
        registerHooks();
        // The proxy implements every interface of the real service class, so it can be cast to the
        // concrete service interface and not only to IInterface.
        List<?> interfaces = ClassUtils.getAllInterfaces(base.getClass());
        return (IInterface) ProxyFactory.newProxy(base.getClass().getClassLoader(),
                interfaces.toArray(new Class[0]), this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The lookup is by name only, so all overloads of a method share one handler.
        MethodHook hook = hookMap.get(method.getName());
        try {
            // Both switches are read on every call, so turning a hook off takes effect without
            // rebuilding the proxy.
            if (hook == null || !isEnabled() || !HookFactory.getInstance().isHookEnable()) {
                return method.invoke(base, args);
            }
            Object result = hook.dispatch(base, method, args);
            Class<?> type = method.getReturnType();
            // a skipped call or a null result of a primitive method answers that type's default value
            return result == null && type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : result;
        } catch (InvocationTargetException e) {
            // Rethrowing the cause passes the service's own exception to the caller instead of the
            // reflection wrapper, which the proxy would otherwise wrap again as undeclared.
            throw e.getCause() != null ? e.getCause() : e;
        }
    }
}
