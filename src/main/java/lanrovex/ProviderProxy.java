/*
 * Wraps a provider binder interface behind a dynamic proxy so that calls for plugin authorities
 * reach the stub provider. invoke rewrites plugin Uris and authority strings in the arguments and
 * adds the plugin authority to call() extras. It then forwards the call and maps a stub Uri in the
 * result back to the plugin authority. Nothing is rewritten until setHookEnabled(true), and the
 * flag is volatile so binder threads see a change.
 */
package lanrovex;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Stands for a plugin provider in front of the stub provider of its process, which fronts every
 * plugin provider there: content://&lt;plugin&gt;/path becomes content://&lt;stub&gt;/&lt;plugin&gt;/path
 * (and back for returned Uris), an authority argument becomes the stub's, and call() carries the
 * plugin authority in its extras under "_docker_|_authority_".
 */
public class ProviderProxy implements InvocationHandler {
    private static final String EXTRA_AUTHORITY = "_docker_|_authority_";
    private final IInterface provider;
    private final String stubAuthority;
    private final List<String> pluginAuthorities;
    private volatile boolean hookEnabled;

    public ProviderProxy(Context context, IInterface oldProvider, ProviderInfo proxyInfo, ProviderInfo pluginInfo, boolean isLocal) {
        this.provider = oldProvider;
        this.stubAuthority = proxyInfo.authority;
        // A provider may declare several authorities separated by ';'. Each one is recognised, and
        // the first is the default for call() extras.
        this.pluginAuthorities = Arrays.asList(pluginInfo.authority.split(";"));
    }

    public void setHookEnabled(boolean enabled) {
        hookEnabled = enabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (hookEnabled && args != null) {
            String authority = pluginAuthorities.get(0);
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Uri && pluginAuthorities.contains(((Uri) args[i]).getAuthority())) {
                    Uri uri = (Uri) args[i];
                    String path = uri.getEncodedPath() != null ? uri.getEncodedPath() : "";
                    args[i] = uri.buildUpon().authority(stubAuthority).encodedPath("/" + uri.getAuthority() + path).build();
                } else if (args[i] instanceof String && pluginAuthorities.contains(args[i])) {
                    authority = (String) args[i];
                    args[i] = stubAuthority;
                }
            }
            int last = args.length - 1;
            if ("call".equals(method.getName()) && last >= 0 && (args[last] == null || args[last] instanceof Bundle)) {
                // The Bundle is copied so the caller's own one is not altered, and a null extras
                // argument gets a fresh Bundle.
                Bundle extras = args[last] != null ? new Bundle((Bundle) args[last]) : new Bundle();
                extras.putString(EXTRA_AUTHORITY, authority);
                args[last] = extras;
            }
        }
        Object result;
        try {
            result = method.invoke(provider, args);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so callers see the provider's own exception, not the
            // reflection wrapper.
            throw e.getCause();
        }
        if (hookEnabled && result instanceof Uri && stubAuthority.equals(((Uri) result).getAuthority())) {
            Uri uri = (Uri) result;
            List<String> segments = uri.getPathSegments();
            if (!segments.isEmpty() && pluginAuthorities.contains(segments.get(0))) {
                return uri.buildUpon().authority(segments.get(0))
                        .encodedPath(uri.getEncodedPath().substring(segments.get(0).length() + 1)).build();
            }
        }
        return result;
    }
}
