/*
 * Fixed sets of package names and intent actions, plus small predicates that test membership and
 * combine it with flags from MSDocker and HostComponents. isDockerEnabled is true when
 * MSDocker.isMultipleDeviceEnabled is set; otherwise it is true only when DockerClient's package
 * name is in SPECIAL_CLIENT_PACKAGES. isBlockedPackage tests CHAT_PACKAGES unless
 * HostComponents.allowChatApps is set, while isWhitelistedPackage tests SPECIAL_CHAT_PACKAGES. One
 * package appears in both sets, so both checks can hold for it. The sets are public and mutable,
 * so any caller can change what these checks return.
 */
package lanrovex;

import android.content.Intent;

import com.dralerio.droidplugin.client.DockerClient;
import com.qihoo.msdocker.MSDocker;

import java.util.HashSet;
import java.util.Set;

public final class PackageWhitelists {
    /**
     * Each set is a double-brace HashSet, an anonymous subclass filled in its own instance
     * initializer when the class loads.
     */
    public static final Set<String> STUB_PACKAGES = new HashSet<String>() {{
        add("com.qihoo.util.StubApp");
    }};

    public static final Set<String> PACKAGE_CHANGE_ACTIONS = new HashSet<String>() {{
        add("android.intent.action.PACKAGE_ADDED");
        add("android.intent.action.PACKAGE_REMOVED");
        add("android.intent.action.PACKAGE_FIRST_LAUNCH");
        add("android.intent.action.PROXY_CHANGE");
    }};

    public static final Set<String> GAME_SERVICE_PACKAGES = new HashSet<String>() {{
        add("com.meizu.gamecenter.service");
        add("com.xiaomi.gamecenter.sdk.service");
        add("com.huawei.gamebox");
        add("com.huawei.hwid");
    }};

    /**
     * Shares one entry with GAME_SERVICE_PACKAGES, so that package tests true in both sets.
     */
    public static final Set<String> DEVICE_ID_PACKAGES = new HashSet<String>() {{
        add("com.huawei.hwid");
        add("com.heytap.openid");
        add("com.samsung.android.deviceidservice");
        add("com.asus.msa.SupplementaryDID");
        add("com.zui.deviceidservice");
        add("com.mdid.msa");
    }};

    public static final Set<String> QQ_PACKAGES = new HashSet<String>() {{
        add("com.tencent.mobileqq");
    }};

    /**
     * isDockerEnabled tests the current client's package name against this set when the
     * multiple-device flag is off.
     */
    public static final Set<String> SPECIAL_CLIENT_PACKAGES = new HashSet<String>() {{
        add("com.taobao.qianniu");
        add("com.eg.android.AlipayGphone");
        add("com.lm.tthb");
        add("com.lm.happyrp");
        add("com.imohoo.shanpao");
        add("cn.migu.miguhui");
        add("com.fanli.android.apps");
        add("com.tencent.tmgp.sgame");
        add("com.pingan.papd");
    }};

    public static final Set<String> GOOGLE_PACKAGES = new HashSet<String>() {{
        add("com.google.android.gsf");
        add("com.google.android.gms");
        add("com.google.android.gsf.login");
        add("com.google.android.backuptransport");
        add("com.google.android.backup");
        add("com.google.android.configupdater");
        add("com.google.android.syncadapters.contacts");
        add("com.google.android.feedback");
        add("com.google.android.onetimeinitializer");
        add("com.google.android.partnersetup");
        add("com.google.android.setupwizard");
        add("com.google.android.syncadapters.calendar");
    }};

    public static final Set<String> GOOGLE_PLAY_PACKAGES = new HashSet<String>() {{
        add("com.android.vending");
        add("com.google.android.play.games");
        add("com.google.android.wearable.app");
        add("com.google.android.wearable.app.cn");
    }};

    /**
     * Built from GOOGLE_PLAY_PACKAGES and GOOGLE_PACKAGES during static initialization, which runs
     * in declaration order. Both fields must stay declared above this one, or addAll receives null
     * and class loading fails.
     */
    public static final Set<String> GOOGLE_ALL_PACKAGES = new HashSet<String>() {{
        addAll(GOOGLE_PLAY_PACKAGES);
        addAll(GOOGLE_PACKAGES);
    }};

    public static final Set<String> GOOGLE_UID_PACKAGES = new HashSet<String>() {{
        add("com.google.uid.shared");
    }};

    public static final Set<String> MARKET_PACKAGES = new HashSet<String>() {{
        add("com.dewmobile.kuaiya");
        add("com.qihoo.appstore");
        add("com.feiniu.market");
        add("com.hcg.cok.ewan");
        add("jp.naver.line.android");
        add("com.whatsapp");
        add("com.ea.gp.fifamobile");
    }};

    public static final Set<String> C2DM_ACTIONS = new HashSet<String>() {{
        add("com.google.android.c2dm.intent.RECEIVE");
    }};

    public static final Set<String> CHAT_PACKAGES = new HashSet<String>() {{
        add("com.tencent.mobileqq");
        add("com.tencent.mm");
        add("com.immomo.momo");
        add("com.tencent.qqlite");
        add("com.whatsapp");
        add("com.facebook.katana");
        add("com.tencent.minihd.qq");
        add("jp.naver.line.android");
        add("com.alibaba.android.rimet");
        add("com.tencent.mobileqqi");
        add("com.xiaomi.shop");
    }};

    public static final Set<String> SPECIAL_CHAT_PACKAGES = new HashSet<String>() {{
        add("com.tencent.mm");
        add("cn.com.hkgt.gasapp");
        add("com.dachen.medicalcircle");
    }};

    public static final Set<String> MEDIA_SCAN_ACTIONS = new HashSet<String>() {{
        add("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
    }};

    public static boolean isDockerEnabled() {
        if(isMultipleDeviceEnabled()) {
            return true;
        } else {
            return SPECIAL_CLIENT_PACKAGES.contains(DockerClient.getPackageName());
        }
    }

    public static boolean isMultipleDeviceEnabled() {
        return MSDocker.isMultipleDeviceEnabled;
    }

    /**
     * A null action gives false, because HashSet.contains accepts null and no null entry is
     * stored.
     */
    public static boolean isC2dmIntent(Intent intent) {
        return C2DM_ACTIONS.contains(intent.getAction());
    }

    /**
     * When HostComponents.allowChatApps is set nothing is blocked; otherwise only members of
     * CHAT_PACKAGES are, and a null name gives false.
     */
    public static boolean isBlockedPackage(String packageName) {
        return com.dralerio.droidplugin.HostComponents.allowChatApps ? false : CHAT_PACKAGES.contains(packageName);
    }

    public static boolean isWhitelistedPackage(String packageName) {
        return SPECIAL_CHAT_PACKAGES.contains(packageName);
    }
}
