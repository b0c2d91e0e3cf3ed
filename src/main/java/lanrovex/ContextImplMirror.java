/*
 * Reflective handles on the framework's ContextImpl: the static getImpl, plus setOuterContext and
 * getReceiverRestrictedContext called on an instance.
 */
package lanrovex;

import android.content.Context;

public class ContextImplMirror {
    public static Class Class = RefClass.init(ContextImplMirror.class, "android.app.ContextImpl");
    public static RefStaticMethod<Context> getImpl;
    public static MethodRef<Void> setOuterContext;
    public static MethodRef<Context> getReceiverRestrictedContext;
}
