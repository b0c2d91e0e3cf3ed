/*
 * Forwards each content call on a stub provider to the container app's provider that it names. The
 * Uri is rewritten so that its first path segment becomes the authority. A client is acquired once
 * per authority through the context's resolver and kept in a map for later calls. The static
 * instance is the first one whose onCreate ran, whether the system loaded it or getProxyInstance
 * built it. A RemoteException becomes null, zero or FileNotFoundException. A Uri with no path, or
 * one naming an unknown authority, throws IllegalArgumentException.
 */
package com.dralerio.droidplugin.stub;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.dralerio.droidplugin.PluginApplication;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub provider of a plugin process: it fronts the container apps' providers installed in the
 * process. A call names its plugin authority as the first path segment of the Uri
 * (content://stub/plugin-authority/path; lanrovex.ProviderProxy writes it so), or for call() in
 * the extra "_docker_|_authority_", and is forwarded to that provider.
 */
public class ProxyContentProvider extends ContentProvider {
    private static final String EXTRA_AUTHORITY = "_docker_|_authority_";
    /**
     * Set only by onCreate, never by getProxyInstance directly.
     */
    private static ProxyContentProvider instance;
    /**
     * Keyed by plugin authority and read and written only under getContentProviderClient's lock.
     */
    private final Map<String, ContentProviderClient> clients = new HashMap<>();

    /** The instance of this process, made on first use where no stub provider is loaded. */
    public static synchronized ProxyContentProvider getProxyInstance() {
        if (instance == null) {
            // ContentProvider.attachInfo calls onCreate, and that is what stores the new object in
            // instance. No ProviderInfo is passed.
            new ProxyContentProvider().attachInfo(PluginApplication.getAppContext(), null);
        }
        return instance;
    }

    @Override
    public boolean onCreate() {
        synchronized (ProxyContentProvider.class) {
            // The first instance is kept. Later ones, such as P1 to P3 loaded by the system, do
            // not replace it.
            if (instance == null) instance = this;
        }
        return true;
    }

    /** Null when no provider has that authority. */
    public synchronized ContentProviderClient getContentProviderClient(String authority) {
        ContentProviderClient client = clients.get(authority);
        // A null authority is never looked up. A failed acquire is not cached, so the next call
        // tries again.
        if (client == null && authority != null) {
            client = getContext().getContentResolver().acquireUnstableContentProviderClient(authority);
            if (client != null) clients.put(authority, client);
        }
        return client;
    }

    private static Uri target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) return null;
        Uri.Builder builder = uri.buildUpon().authority(segments.get(0)).path(null);
        for (String segment : segments.subList(1, segments.size())) builder.appendPath(segment);
        return builder.build();
    }

    private ContentProviderClient client(Uri target) {
        ContentProviderClient client = target != null ? getContentProviderClient(target.getAuthority()) : null;
        // A null target and an authority with no provider both end here. The exception reaches the
        // caller instead of a null result.
        if (client == null) throw new IllegalArgumentException("no container provider for " + target);
        return client;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            Uri target = target(uri);
            return client(target).query(target, projection, selection, selectionArgs, sortOrder);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            Uri target = target(uri);
            return client(target).getType(target);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            Uri target = target(uri);
            Uri result = client(target).insert(target, values);
            // content://plugin-authority/path goes back as content://stub/plugin-authority/path
            return result != null ? Uri.parse(result.toString().replaceFirst("://", "://" + uri.getAuthority() + "/")) : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            Uri target = target(uri);
            return client(target).delete(target, selection, selectionArgs);
        } catch (RemoteException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            Uri target = target(uri);
            return client(target).update(target, values, selection, selectionArgs);
        } catch (RemoteException e) {
            return 0;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            Uri target = target(uri);
            return client(target).openFile(target, mode);
        } catch (RemoteException e) {
            // openFile may only throw FileNotFoundException, so a remote failure is reported as
            // one.
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        try {
            String plugin = extras != null ? extras.getString(EXTRA_AUTHORITY) : null;
            // The routing extra is taken out so the container provider receives only its own
            // extras.
            if (plugin != null) extras.remove(EXTRA_AUTHORITY);
            return client(plugin != null ? Uri.parse("content://" + plugin) : null).call(method, arg, extras);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * P1 to P3 add no behaviour. They exist as separate classes so each can be declared as its own
     * provider.
     */
    public static class P1 extends ProxyContentProvider {
    }

    public static class P2 extends ProxyContentProvider {
    }

    public static class P3 extends ProxyContentProvider {
    }
}
