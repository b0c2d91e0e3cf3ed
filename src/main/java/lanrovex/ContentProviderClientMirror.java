/*
 * Reflective handle on ContentProviderClient's mContentProvider field, read and written as an
 * IInterface.
 */
package lanrovex;

import android.content.ContentProviderClient;
import android.os.IInterface;

public class ContentProviderClientMirror {
    public static Class Class = RefClass.init(ContentProviderClientMirror.class, ContentProviderClient.class);
    public static RefField<IInterface> mContentProvider;
}
