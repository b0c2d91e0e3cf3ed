/*
 * Carries calls on binder interfaces by reflection, with no generated marshalling code. A caller
 * gets either the local object or a Proxy whose RemoteCall handler parcels the method name,
 * argument count and each argument into one transaction. The receiving Stub's onTransact reads
 * that layout back, picks the method by name and arity, coerces the arguments, invokes it, and
 * replies with a status int followed by the result or an error message, so writer and reader must
 * keep the same field order.
 */
package lanrovex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dralerio.helper.Log;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The transport of the engine's binder interfaces (IPluginService, IPluginClient,
 * IActivityCallback, IPackageInstallCallback). One transaction carries the method name and the
 * arguments written with Parcel.writeValue; an IInterface travels as its binder and is turned
 * back into the declared interface through its Stub.asInterface. Method names are unique within
 * each interface. A failed remote call throws RemoteException where the method declares it, and
 * otherwise gives null, 0 or false.
 */
public final class BinderCalls {
    private static final String TAG = "BinderCalls";
    /**
     * Class loader given to readValue on both sides, so parcelables whose classes this loader
     * knows can be rebuilt.
     */
    private static final ClassLoader LOADER = BinderCalls.class.getClassLoader();

    private BinderCalls() {
    }

    /** The interface's descriptor is its class name. */
    @SuppressWarnings("unchecked")
    public static <T extends IInterface> T asInterface(IBinder binder, Class<T> type) {
        if (binder == null) {
            return null;
        }
        // In the process that owns the Stub, attachInterface makes this return the Stub itself, so
        // calls run directly without parceling; otherwise a proxy is built.
        IInterface local = binder.queryLocalInterface(type.getName());
        if (type.isInstance(local)) {
            return (T) local;
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new RemoteCall(binder, type.getName()));
    }

    /**
     * The base of each interface's Stub: a call runs on this object while the caller's identity
     * is still the binder calling identity.
     */
    public abstract static class Stub extends Binder implements IInterface {
        private final Class<? extends IInterface> type;

        protected Stub(Class<? extends IInterface> type) {
            this.type = type;
            // Registers the descriptor that queryLocalInterface in asInterface looks up.
            attachInterface(this, type.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than FIRST_CALL_TRANSACTION fall through to Binder's own handling.
            return BinderCalls.onTransact(this, type, code, data, reply) || super.onTransact(code, data, reply, flags);
        }
    }

    private static boolean onTransact(Object impl, Class<?> type, int code, Parcel data, Parcel reply) {
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return false;
        }
        // Checks the token written by writeInterfaceToken in RemoteCall; it runs before the try,
        // so a mismatch is not turned into a status-1 reply.
        data.enforceInterface(type.getName());
        String name = data.readString();
        Object[] args = new Object[data.readInt()];
        for (int i = 0; i < args.length; i++) {
            args[i] = data.readValue(LOADER);
        }
        try {
            // With several overloads of equal arity, the first one getMethods lists wins.
            Method method = findMethod(type, name, args.length);
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                args[i] = coerce(args[i], types[i]);
            }
            Object result = method.invoke(impl, args);
            // Status 0 then the value, or status 1 then a message; RemoteCall reads the status
            // first.
            reply.writeInt(0);
            reply.writeValue(toWire(result));
        } catch (Throwable t) {
            // Unwraps reflective invocation so the message names the method's own exception.
            Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
            Log.e(TAG, "call " + name + " failed", cause);
            reply.writeInt(1);
            reply.writeString(String.valueOf(cause));
        }
        return true;
    }

    private static Method findMethod(Class<?> type, String name, int argCount) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == argCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Object toWire(Object value) {
        return value instanceof IInterface ? ((IInterface) value).asBinder() : value;
    }

    private static Object coerce(Object value, Class<?> type) throws ReflectiveOperationException {
        if (value == null) {
            // A null for a primitive type becomes its default through a one-element array: int
            // gives 0, boolean gives false; void and reference types give null.
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
        // Relies on the interface having a nested Stub with a static asInterface(IBinder); for
        // example a binder for an IPluginClient parameter goes through
        // IPluginClient$Stub.asInterface.
        if (value instanceof IBinder && IInterface.class.isAssignableFrom(type) && !type.isInstance(value)) {
            Class<?> stub = Class.forName(type.getName() + "$Stub", true, type.getClassLoader());
            return stub.getMethod("asInterface", IBinder.class).invoke(null, value);
        }
        // Rebuilds an Object[] as the declared array type, copying element by element; an element
        // of the wrong type makes arraycopy throw ArrayStoreException.
        if (type.isArray() && value instanceof Object[] && !type.isInstance(value)) {
            Object[] items = (Object[]) value;
            Object array = Array.newInstance(type.getComponentType(), items.length);
            System.arraycopy(items, 0, array, 0, items.length);
            return array;
        }
        return value;
    }

    private static final class RemoteCall implements InvocationHandler {
        private final IBinder binder;
        private final String descriptor;

        RemoteCall(IBinder binder, String descriptor) {
            this.binder = binder;
            this.descriptor = descriptor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int argCount = args == null ? 0 : args.length;
            // Object methods stay local: equals compares binders by identity, hashCode is the
            // binder's, and toString is descriptor@binder.
            if (method.getDeclaringClass() == Object.class) {
                if ("equals".equals(name)) {
                    return args[0] instanceof IInterface && ((IInterface) args[0]).asBinder() == binder;
                }
                return "hashCode".equals(name) ? binder.hashCode() : descriptor + "@" + binder;
            }
            // Answered from the held binder without a transaction.
            if ("asBinder".equals(name) && argCount == 0) {
                return binder;
            }
            String failure;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor);
                data.writeString(name);
                data.writeInt(argCount);
                for (int i = 0; i < argCount; i++) {
                    data.writeValue(toWire(args[i]));
                }
                // Flags 0 makes the call synchronous, so reply is filled when transact returns.
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                if (reply.readInt() == 0) {
                    return coerce(reply.readValue(LOADER), method.getReturnType());
                }
                failure = reply.readString();
            } catch (RemoteException e) {
                failure = String.valueOf(e);
            } finally {
                data.recycle();
                reply.recycle();
            }
            // Only methods declaring RemoteException see the failure; others log it and get the
            // default from coerce(null, ...): null, 0 or false.
            if (Arrays.asList(method.getExceptionTypes()).contains(RemoteException.class)) {
                throw new RemoteException(failure);
            }
            Log.w(TAG, "%s.%s failed: %s", descriptor, name, failure);
            return coerce(null, method.getReturnType());
        }
    }
}
