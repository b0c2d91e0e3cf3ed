/*
 * Wraps a content provider's binder interface so that calls made through it carry the host package
 * and can be intercepted. registerHooks maps each provider method name to a handler, and most of
 * them use PackageNameReplacingHook to rewrite the first argument before the call goes out.
 * QueryHook also wraps media cursors after the call so that `_data` paths are translated back.
 * InsertHook answers inserts on filtered authorities itself. CallHook lets PermissionManager veto
 * `call()` requests. asBinder answers with the binder captured at construction.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.dralerio.droidplugin.client.CompatUtils;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.hook.MethodHook;
import com.dralerio.droidplugin.hook.NativeHookFactory;
import com.dralerio.helper.DeviceAppUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import lanrovex.AuthorityFilter;
import lanrovex.ClassUtils;
import lanrovex.PermissionManager;

/**
 * ContentProvider Binder Hook
 */
public class ContentProviderHook extends BinderHook {

    /**
     * Authority (or name) the provider was acquired under, handed to the permission check in
     * call() on releases below 29, whose argument list carries no authority.
     */
    private final String authority;
    /**
     * Binder of the wrapped base interface, taken once in the constructor and handed out by
     * AsBinderHook.
     */
    private final IBinder binder;

    /**
     * base must be non-null, since asBinder is called on it here.
     */
    ContentProviderHook(Context context, String authority, IInterface base) {
        super(context, base);
        this.authority = authority;
        this.binder = base.asBinder();
    }

    /**
     * Keys are method names of the provider interface, each mapped to its handler. `call` is
     * registered only from JELLY_BEAN_MR2, `refresh` only when CompatUtils reports support, and
     * `uncanonicalizeAsync` only from S. Names left out of this map get no handler from this
     * class.
     */
    @Override
    protected void registerHooks() {
        methodHandlers.put("query", new QueryHook(mContext));
        methodHandlers.put("getType", new PackageNameReplacingHook(mContext));
        methodHandlers.put("insert", new InsertHook(mContext));
        methodHandlers.put("bulkInsert", new PackageNameReplacingHook(mContext));
        methodHandlers.put("delete", new PackageNameReplacingHook(mContext));
        methodHandlers.put("update", new PackageNameReplacingHook(mContext));
        methodHandlers.put("openFile", new PackageNameReplacingHook(mContext));
        methodHandlers.put("openAssetFile", new PackageNameReplacingHook(mContext));
        methodHandlers.put("applyBatch", new PackageNameReplacingHook(mContext));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            methodHandlers.put("call", new CallHook(mContext));
        }
        methodHandlers.put("createCancellationSignal", new PackageNameReplacingHook(mContext));
        methodHandlers.put("canonicalize", new PackageNameReplacingHook(mContext));
        methodHandlers.put("uncanonicalize", new PackageNameReplacingHook(mContext));
        methodHandlers.put("getStreamTypes", new PackageNameReplacingHook(mContext));
        methodHandlers.put("openTypedAssetFile", new PackageNameReplacingHook(mContext));
        methodHandlers.put("asBinder", new AsBinderHook(mContext));
        if (CompatUtils.isRefreshSupported()) {
            methodHandlers.put("refresh", new PackageNameReplacingHook(mContext));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            methodHandlers.put("uncanonicalizeAsync", new PackageNameReplacingHook(mContext));
        }
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Answers asBinder with the stored binder and returns true after setting the result.
     */
    final class AsBinderHook extends MethodHook {


        public AsBinderHook(Context context) {
            super(context);
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) {
            result.setResult(binder);
            return true;
        }
    }

    private class QueryHook extends PackageNameReplacingHook {
        public QueryHook(Context context) {
            super(context);
        }

        /**
         * Returns the first Uri among the arguments, scanning in order. It returns null when args
         * is null or holds no Uri.
         */
        private Uri findUri(Object[] args) {
            if (args != null) {
                for (Object o : args) {
                    if (o instanceof Uri) {
                        return (Uri) o;
                    }
                }
            }
            return null;
        }

        /**
         * Only query results whose Uri authority matches the external images, audio or video
         * content URI are wrapped. The authority those MediaStore URIs share is "media".
         * super.afterInvoke always runs afterwards and still receives the original invokeResult.
         */
        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Uri uri = findUri(args);
            if (uri != null) {
                String authority = uri.getAuthority();
                if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority().equals(authority) ||
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getAuthority().equals(authority) ||
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getAuthority().equals(authority)) {
                    if (invokeResult instanceof Cursor) {
                        // The proxy implements every interface of the returned cursor's class,
                        // Cursor among them. It can therefore be cast to those interfaces but not
                        // to the concrete cursor class.
                        List<?> interfaces = ClassUtils.getAllInterfaces(invokeResult.getClass());
                        Object o = Proxy.newProxyInstance(invokeResult.getClass().getClassLoader(),
                                interfaces.toArray(new Class<?>[interfaces.size()]),
                                new CursorProxyHandler((Cursor) invokeResult)
                        );
                        result.setResult(o);
                    }
                }
            }

            super.afterInvoke(receiver, method, args, invokeResult, result);
        }

        /**
         * Forwards each call to the wrapped cursor, except for two cases handled below.
         */
        private class CursorProxyHandler implements InvocationHandler {
            final Cursor cursor;

            CursorProxyHandler(Cursor cursor) {
                this.cursor = cursor;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
                if (cursor != null) {
                    // For getString(int) on the column named `_data`, the real value is read first
                    // and then passed through nativeReplacePathBackward. If the read gives a
                    // non-String such as null, control falls through and the method is invoked on
                    // the cursor a second time.
                    if ("getString".equals(method.getName())) {
                        if (args != null && args.length > 0 && args[0] instanceof Integer) {
                            int index = (int) args[0];
                            if ("_data".equals(cursor.getColumnName(index))) {
                                Object data = method.invoke(cursor, args);
                                if (data instanceof String) {
                                    return NativeHookFactory.nativeReplacePathBackward((String) data);
                                }
                            }
                        }
                    }
                }
                // On YunOs a `clone` call closes the wrapped cursor and returns null. If close
                // throws, the exception is ignored and the call is forwarded like any other.
                if (DeviceAppUtils.isYunOs()) {
                    if ("clone".equals(method.getName())) {
                        try {
                            cursor.close();
                            return null;
                        } catch (Exception e) {
                            //  不能close的，就算了
                        }
                    }
                }
                // Any exception raised by the cursor reaches the caller wrapped in
                // InvocationTargetException.
                return method.invoke(cursor, args);
            }
        }
    }

    /**
     * Adds an authority filter in front of the usual package replacement for insert.
     */
    private class InsertHook extends PackageNameReplacingHook {
        public InsertHook(Context context) {
            super(context);
        }

        private Uri findUri(Object[] args) {
            if (args != null) {
                for (Object o : args) {
                    if (o instanceof Uri) {
                        return (Uri) o;
                    }
                }
            }
            return null;
        }


        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // When the first Uri argument has an authority that AuthorityFilter marks, the result
            // is that same Uri and true is returned, so package replacement is skipped. With fewer
            // than two arguments the check is skipped entirely.
            if (args != null && args.length >= 2) {
                Uri uri = findUri(args);
                if (uri != null && AuthorityFilter.isFilteredAuthority(uri.getAuthority())) {
                    result.setResult(uri);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Runs PermissionManager.interceptCall on the authority, method, arg and extras of `call()`,
     * using the current user id from DockerClient.
     */
    private class CallHook extends PackageNameReplacingHook {

        public CallHook(Context context) {
            super(context);
        }

        /**
         * The argument layout of call() depends on SDK. On 30 there are six arguments: authority at
         * 2, method at 3, arg at 4, extras at 5. On 29 and 31+ there are five, each shifted down by
         * one. Below that there are four and no authority, so the one the hook was built with is
         * used. When PermissionManager intercepts, an empty Bundle is the result; a layout mismatch
         * falls back to package replacement.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result) throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // On R, for example, a call shaped (pkg, tag, auth, method, arg, extras) with auth at
            // index 2 is checked against PermissionManager.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {//Android R
                if (args.length == 6 && (args[0] == null || args[0] instanceof String)
                        && (args[2] == null || args[2] instanceof String)
                        && (args[3] == null || args[3] instanceof String)
                        && (args[5] == null || args[5] instanceof Bundle)) {
                    String authority = (String) args[2];
                    String callMethod = (String) args[3];
                    String arg = (String) args[4];
                    Bundle bundle = (Bundle) args[5];
                    if (PermissionManager.getInstance().interceptCall(authority, callMethod, arg, bundle, DockerClient.getMyUserId())) {
                        result.setResult(new Bundle());
                        return true;
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (args.length == 5 && (args[1] == null || args[1] instanceof String)
                        && (args[2] == null || args[2] instanceof String)
                        && (args[3] == null || args[3] instanceof String)
                        && (args[4] == null || args[4] instanceof Bundle)) {
                    String authority = (String) args[1];
                    String callMethod = (String) args[2];
                    String arg = (String) args[3];
                    Bundle bundle = (Bundle) args[4];
                    if (PermissionManager.getInstance().interceptCall(authority, callMethod, arg, bundle, DockerClient.getMyUserId())) {
                        result.setResult(new Bundle());
                        return true;
                    }
                }
            } else {
                // Below Q the argument list has no authority, so the outer class's authority field
                // is used.
                if (args.length == 4 && (args[1] == null || args[1] instanceof String)
                        && (args[2] == null || args[2] instanceof String)
                        && (args[3] == null || args[3] instanceof Bundle)) {
                    String callMethod = (String) args[1];
                    String arg = (String) args[2];
                    Bundle bundle = (Bundle) args[3];
                    if (PermissionManager.getInstance().interceptCall(ContentProviderHook.this.authority, callMethod, arg, bundle, DockerClient.getMyUserId())) {
                        result.setResult(new Bundle());
                        return true;
                    }
                }
            }
            // Reached when the layout did not match or PermissionManager did not intercept, so the
            // call goes through ordinary package replacement.
            return super.beforeInvoke(receiver, method, args, result);
        }
    }

    /**
     * Rewrites the calling-package argument that provider methods take first.
     */
    public static class PackageNameReplacingHook extends MethodHook {

        public PackageNameReplacingHook(Context context) {
            super(context);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args, HookResult result)
                throws PackageManager.NameNotFoundException, RemoteException, ClassNotFoundException {
            // From S the first argument is passed to the inherited replacePackageName, whatever
            // its type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (args != null && args.length > 0) {
                    //修改packageName
                    replacePackageName(args[0]);
                }
            } else {
                // Below S, only a null or String first argument is overwritten with mContext's
                // package. Any other type is left untouched, so methods whose first argument is
                // not a package name keep it.
                if (args != null && args.length > 0) {
                    if (args[0] == null || args[0] instanceof String) {
                        args[0] = mContext.getPackageName();
                    }
                }
            }
            return super.beforeInvoke(receiver, method, args, result);
        }
    }
}
