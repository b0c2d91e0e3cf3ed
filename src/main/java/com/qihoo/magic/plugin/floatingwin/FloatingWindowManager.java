package com.qihoo.magic.plugin.floatingwin;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

/**
 * Keeps the one floating view, built on first attach from the registered constructor, and puts it
 * on the window of the activity it is attached to (its decor view), moving it between activities.
 */
public class FloatingWindowManager {
    private static final String TAG = "FloatingWindowManager";
    private static FloatingWindowManager instance;
    private Constructor<? extends FloatingWindowView> constructor;
    private Object[] constructorArgs;
    private String[] imageIdNames;
    private FloatingWindowCallback callback;
    private FloatingWindowView floatingView;

    public static synchronized FloatingWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatingWindowManager();
        }
        return instance;
    }

    /**
     * Must be called before attachTo, or attachTo does nothing. The arguments must match the
     * constructor's parameters.
     */
    public void registerView(Constructor<? extends FloatingWindowView> constructor, Object[] constructorArgs, String leftId, String rightId, String normalId) {
        this.constructor = constructor;
        this.constructorArgs = constructorArgs;
        this.imageIdNames = new String[]{leftId, rightId, normalId};
    }

    public void setCallback(FloatingWindowCallback callback) {
        this.callback = callback;
    }

    /** Null until the view is first attached. */
    public FloatingWindowView getFloatingView() {
        return floatingView;
    }

    public void attachTo(Activity activity) {
        if (floatingView == null) {
            // Nothing is built before registerView. A failed construction is retried on the next
            // attach.
            if (constructor == null) {
                return;
            }
            try {
                floatingView = constructor.newInstance(constructorArgs);
            } catch (Exception e) {
                Log.e(TAG, "" + e);
                return;
            }
            // The constructor has already inflated the layout, such as MagicFloatingView's, so the
            // id names can be found.
            floatingView.bindImageViews(imageIdNames[0], imageIdNames[1], imageIdNames[2]);
            floatingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is read at click time, so a later setCallback still takes
                    // effect.
                    if (callback != null) {
                        callback.onFloatingViewClicked(floatingView);
                    }
                }
            });
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Attaching to the same window again is a no-op.
        if (floatingView.getParent() != decor) {
            // A view can have only one parent, and addView throws while the old one still holds
            // it.
            if (floatingView.getParent() != null) {
                ((ViewGroup) floatingView.getParent()).removeView(floatingView);
            }
            decor.addView(floatingView);
        }
    }

    /** Only takes the view off this activity's window, not off another one it has moved to. */
    public void detachFrom(Activity activity) {
        if (floatingView != null && floatingView.getParent() == activity.getWindow().getDecorView()) {
            ((ViewGroup) floatingView.getParent()).removeView(floatingView);
        }
    }

    /** Ends the click state: docked shows the edge image again. */
    public void restoreView(FloatingWindowView view, boolean docked) {
        // When not docked, nothing changes and the normal image stays.
        if (view != null && docked) {
            view.dock();
        }
    }
}
