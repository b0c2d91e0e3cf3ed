/*
 * Hooks a contacts content provider's binder proxy so that, while the plugin manager is enabled,
 * contact lookups on the contacts authority come back empty. After the real call has run, the
 * query and call hooks each take the first Uri argument and check its authority and its exact
 * path: /contacts, /data or /data/phones. For a match, query hands back a dynamic proxy around the
 * returned cursor that reports no rows, and call hands back Bundle.EMPTY. Any other URI, or a
 * disabled plugin manager, leaves the provider's real result untouched.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.dralerio.droidplugin.hook.MethodHook.HookResult;
import com.dralerio.droidplugin.pm.PluginManager;
import com.dralerio.helper.DeviceAppUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import lanrovex.ClassUtils;

public class ContactsProviderHook extends ContentProviderHook {

    ContactsProviderHook(Context hostContext, String name, IInterface cotentProviderProxy) {
        super(hostContext, name, cotentProviderProxy);
    }

    @Override
    protected void registerHooks() {
        // The parent's hooks are registered first, so these two entries are stored after them
        // under the query and call keys.
        super.registerHooks();
        methodHooks.put("query", new ContactsQueryHook(context));
        methodHooks.put("call", new ContactsCallHook(context));
    }

    /**
     * Scans by type rather than by position, so the Uri is found wherever it sits. For args
     * (String, Uri, Bundle) it returns the element at index 1. It returns null when args is null
     * or holds no Uri, and the hooks then do nothing.
     */
    private static Uri findUri(Object[] args) {
        if (args != null) {
            Uri uri = null;
            for (Object arg : args) {
                if (arg instanceof Uri) {
                    uri = (Uri) arg;
                    break;
                }
            }
            return uri;
        }
        return null;
    }

    /**
     * Wraps the real cursor so that it looks empty to callers while column metadata still comes
     * from the real cursor.
     */
    private static class CursorProxyHandler implements InvocationHandler {
        final Cursor cursor;

        CursorProxyHandler(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
            String methodName = method.getName();
            //移动游标的，直接返回false；isAfterLast/isBeforeFirst返回true，getCount返回0
            // A YunOS "clone" goes to the else branch, which closes the real cursor.
            if (!(DeviceAppUtils.isYunOs() && "clone".equals(methodName))) {
                if ("moveToNext".equals(methodName) ||
                        "moveToFirst".equals(methodName) ||
                        "moveToLast".equals(methodName) ||
                        "moveToPosition".equals(methodName) ||
                        "moveToPrevious".equals(methodName) ||
                        "move".equals(methodName) ||
                        "isFirst".equals(methodName) ||
                        "isLast".equals(methodName)
                        ) {
                    return false;
                } else if ("isAfterLast".equals(methodName)
                        || "isBeforeFirst".equals(methodName)
                        ) {
                    return true;
                } else if ("getCount".equals(methodName)) {
                    return 0;
                }
                // Every other method, such as getColumnNames, getString or close, goes to the real
                // cursor. Any exception that cursor throws reaches the caller wrapped in
                // InvocationTargetException.
                return method.invoke(cursor, args);
            } else {
                // This branch is only reached when both conditions already hold, so this check
                // always passes.
                if (DeviceAppUtils.isYunOs() && "clone".equals(method.getName())) {
                    try {
                        // Closes the real cursor and returns null instead of a copy. If close
                        // throws, the stack trace is printed and the call falls through to the
                        // real cursor's clone.
                        cursor.close();
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return method.invoke(cursor, args);
            }
        }
    }


    private static class ContactsCallHook extends PackageNameReplacingHook {

        public ContactsCallHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            return super.beforeInvoke(receiver, method, args, result);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object returnValue, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, returnValue, result);
            // When the plugin manager is disabled, the result left by the parent's afterInvoke
            // stands.
            if (!PluginManager.getInstance().isEnabled()) {
                return;
            }
            Uri uri = findUri(args);
            if (uri != null) {
                String authority = uri.getAuthority();
                // A URI with no authority yields null here, and equals on the constant's authority
                // simply returns false for it.
                if (ContactsContract.Contacts.CONTENT_URI.getAuthority().equals(authority)) {
                    // Paths are compared exactly, so /contacts matches but /contacts/5 or
                    // /raw_contacts do not.
                    if ("/contacts".equals(uri.getPath()) ||
                            "/data".equals(uri.getPath()) ||
                            "/data/phones".equals(uri.getPath())
                            ) {
                        // Replaces whatever Bundle the provider returned with an empty one.
                        result.setResult(Bundle.EMPTY);
                    }
                }
            }
        }
    }


    private static class ContactsQueryHook extends PackageNameReplacingHook {

        public ContactsQueryHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            return super.beforeInvoke(receiver, method, args, result);
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object returnValue, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, returnValue, result);
            if (!PluginManager.getInstance().isEnabled()) {
                return;
            }
            Uri uri = findUri(args);
            if (uri != null) {
                String authority = uri.getAuthority();
                if (ContactsContract.Contacts.CONTENT_URI.getAuthority().equals(authority)) {
                    if ("/contacts".equals(uri.getPath()) ||
                            "/data".equals(uri.getPath()) ||
                            "/data/phones".equals(uri.getPath())
                            ) {
                        // A null or non-Cursor return value fails this test and is left unchanged.
                        if (returnValue instanceof Cursor) {
                            // Collecting every interface of the concrete class lets the proxy be
                            // cast to Cursor and to any other interface that class implements. The
                            // proxy is defined in that class's loader.
                            List<Class<?>> interfaces = ClassUtils.getAllInterfaces(returnValue.getClass());
                            Object o = Proxy.newProxyInstance(returnValue.getClass().getClassLoader(),
                                    interfaces.toArray(new Class[interfaces.size()]), new
                                            CursorProxyHandler((Cursor) returnValue));
                            // The caller gets the proxy, which still owns the real cursor and
                            // closes it when close is called on the proxy.
                            result.setResult(o);
                        }
                    }
                }
            }
        }
    }
}
