/*
 * Answers user-manager calls for a plugin from UserState objects created per container user on
 * first use, so every userId passed in sees the state of that one container user. User and profile
 * queries report a single primary, admin, full user whose id and serial number are the id passed
 * in; removal, guest marking and managed profiles are refused. Restrictions are Bundles, stored
 * and returned as copies, so callers never hold the stored instances.
 */
package android.os.special;

import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The container's user manager. A plugin sees one user, the one its calls name, backed by the
 * state of its container user (DockerClient.getMyUserId()), kept in memory; the icon is a file, as
 * getUserIcon hands out a descriptor. Parameters mirror IUserManager's methods of the same names.
 */
public class MiniUserManager {
    private static final MiniUserManager sInstance = new MiniUserManager();

    /**
     * name stays null until setUserName; creationTime is fixed when this state is first created in
     * the process.
     */
    private static class UserState {
        String name;
        final long creationTime = System.currentTimeMillis();
        final Bundle restrictions = new Bundle();
        final Map<String, Bundle> appRestrictions = new HashMap<>();
    }

    /**
     * Keyed by the container user id, never by the userId arguments.
     */
    private final Map<Integer, UserState> users = new HashMap<>();
    /**
     * One bundle for all container users, unlike the per-user restrictions.
     */
    private Bundle defaultGuestRestrictions = new Bundle();

    public static MiniUserManager getInstance() {
        return sInstance;
    }

    /**
     * Callers hold the lock; every caller in this class is synchronized.
     */
    private UserState state() {
        int containerUser = DockerClient.getMyUserId();
        UserState state = users.get(containerUser);
        if (state == null) {
            state = new UserState();
            users.put(containerUser, state);
        }
        return state;
    }

    /**
     * For container user 3 the icon is files/docker_user_icon_3.png in the host application's
     * files directory.
     */
    private File iconFile() {
        return new File(PluginApplication.getAppContext().getFilesDir(), "docker_user_icon_" + DockerClient.getMyUserId() + ".png");
    }

    public synchronized UserInfo getUserInfo(int userId) {
        UserState state = state();
        // The id and the serial number are both the argument; the name and creation time come from
        // the container user's state.
        UserInfo info = new UserInfo(userId, state.name, UserInfo.FLAG_PRIMARY | UserInfo.FLAG_ADMIN | UserInfo.FLAG_FULL);
        info.serialNumber = userId;
        info.creationTime = state.creationTime;
        return info;
    }

    /**
     * The exclusion flags are not read; the list always holds the one user of this process's own
     * user id.
     */
    public List<UserInfo> getUsers(boolean excludePartial, boolean excludeDying, boolean excludePreCreated) {
        return getProfiles(UserHandle.myUserId(), false);
    }

    public List<UserInfo> getProfiles(int userId, boolean enabledOnly) {
        List<UserInfo> list = new ArrayList<>();
        list.add(getUserInfo(userId));
        return list;
    }

    public boolean canAddMoreManagedProfiles(int userId, boolean allowedToRemoveOne) {
        return false;
    }

    public UserInfo getProfileParent(int userId) {
        return null;
    }

    public int getCredentialOwnerProfile(int userId) {
        return userId;
    }

    public synchronized long getUserCreationTime(int userId) {
        return state().creationTime;
    }

    public boolean isRestricted(int userId) {
        return false;
    }

    /**
     * Serial numbers and handles are the identity, so they round-trip:
     * getUserHandle(getUserSerialNumber(5)) is 5.
     */
    public int getUserSerialNumber(int userId) {
        return userId;
    }

    public int getUserHandle(int userSerialNumber) {
        return userSerialNumber;
    }

    /** The container's only user can neither be removed nor switched off from inside it. */
    public boolean removeUser(int userId) {
        return false;
    }

    public void setUserEnabled(int userId) {
    }

    public boolean markGuestForDeletion(int userId) {
        return false;
    }

    public synchronized void setUserName(int userId, String name) {
        state().name = name;
    }

    /**
     * A null icon deletes the file, so getUserIcon then returns null; otherwise the bitmap is
     * written as PNG, whose encoder ignores the quality value.
     */
    public synchronized void setUserIcon(int userId, Bitmap icon) throws IOException {
        File file = iconFile();
        if (icon == null) {
            file.delete();
            return;
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Null when no icon has been set; the descriptor opens the file read-only.
     */
    public synchronized ParcelFileDescriptor getUserIcon(int userId) throws FileNotFoundException {
        File file = iconFile();
        return file.exists() ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) : null;
    }

    public synchronized Bundle getUserRestrictions(int userId) {
        return new Bundle(state().restrictions);
    }

    /**
     * A key never set reads as false.
     */
    public synchronized boolean hasUserRestriction(String restrictionKey, int userId) {
        return state().restrictions.getBoolean(restrictionKey, false);
    }

    public synchronized void setUserRestriction(String key, boolean value, int userId) {
        state().restrictions.putBoolean(key, value);
    }

    /**
     * A null bundle is stored as an empty one; the copy keeps later changes to the caller's bundle
     * from showing.
     */
    public synchronized void setApplicationRestrictions(String packageName, Bundle restrictions, int userId) {
        state().appRestrictions.put(packageName, restrictions == null ? new Bundle() : new Bundle(restrictions));
    }

    /**
     * Uses this process's own user id, but the stored state depends only on the container user.
     */
    public Bundle getApplicationRestrictions(String packageName) {
        return getApplicationRestrictionsForUser(packageName, UserHandle.myUserId());
    }

    public synchronized Bundle getApplicationRestrictionsForUser(String packageName, int userId) {
        Bundle bundle = state().appRestrictions.get(packageName);
        return bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public synchronized void setDefaultGuestRestrictions(Bundle restrictions) {
        defaultGuestRestrictions = restrictions == null ? new Bundle() : new Bundle(restrictions);
    }

    public synchronized Bundle getDefaultGuestRestrictions() {
        return new Bundle(defaultGuestRestrictions);
    }
}
