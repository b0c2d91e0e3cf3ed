/*
 * Routes the fingerprint service's binder methods to DefaultHookHandler. The set of names
 * registered grows with the SDK level, and the hook is enabled only from M, the release that added
 * the fingerprint API.
 */
package com.dralerio.droidplugin.hook.newsolution;

import android.content.Context;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.IInterface;

import com.dralerio.droidplugin.hook.handle.DefaultHookHandler;

/**
 * 指纹服务
 */
public class FingerprintManagerHook extends BinderHook {

    FingerprintManagerHook(Context context, IInterface base) {
        super(context, base);
    }

    /**
     * Below M this hook reports itself as disabled, whatever registerHooks would map.
     */
    @Override
    protected boolean isEnabled() {
        return Build.VERSION.SDK_INT >= VERSION_CODES.M;
    }

    /**
     * All methods use the default handler. prepareForAuthentication and
     * cancelAuthenticationFromService are registered from R on.
     */
    @Override
    protected void registerHooks() {
        methodHandlers.put("authenticate", new DefaultHookHandler(mContext));
        methodHandlers.put("cancelAuthentication", new DefaultHookHandler(mContext));
        methodHandlers.put("enroll", new DefaultHookHandler(mContext));
        methodHandlers.put("getEnrolledFingerprints", new DefaultHookHandler(mContext));
        methodHandlers.put("isHardwareDetected", new DefaultHookHandler(mContext));
        methodHandlers.put("hasEnrolledFingerprints", new DefaultHookHandler(mContext));
        methodHandlers.put("getAuthenticatorId", new DefaultHookHandler(mContext));
        // These method names are added only on S and later, alongside the base set registered
        // above.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.S) {
            methodHandlers.put("authenticateExt", new DefaultHookHandler(mContext));
            methodHandlers.put("getSensorProperties", new DefaultHookHandler(mContext));
            methodHandlers.put("createTestSession", new DefaultHookHandler(mContext));
            methodHandlers.put("getSensorPropertiesInternal", new DefaultHookHandler(mContext));
            methodHandlers.put("remove", new DefaultHookHandler(mContext));
            methodHandlers.put("revokeChallenge", new DefaultHookHandler(mContext));
            methodHandlers.put("generateChallenge", new DefaultHookHandler(mContext));
            methodHandlers.put("resetLockout", new DefaultHookHandler(mContext));
            methodHandlers.put("hasEnrolledFingerprintsDeprecated", new DefaultHookHandler(mContext));
            methodHandlers.put("detectFingerprint", new DefaultHookHandler(mContext));
            methodHandlers.put("cancelFingerprintDetect", new DefaultHookHandler(mContext));
            methodHandlers.put("hasEnrolledTemplatesForAnySensor", new DefaultHookHandler(mContext));
            methodHandlers.put("removeAll", new DefaultHookHandler(mContext));
            methodHandlers.put("addLockoutResetCallback", new DefaultHookHandler(mContext));
            methodHandlers.put("isHardwareDetectedDeprecated", new DefaultHookHandler(mContext));
        }
        if (Build.VERSION.SDK_INT >= VERSION_CODES.R) {
            methodHandlers.put("prepareForAuthentication", new DefaultHookHandler(mContext));
            methodHandlers.put("cancelAuthenticationFromService", new DefaultHookHandler(mContext));
        }
    }

}
