/*
 * Told when the floating view is clicked, and given that view.
 */
package com.qihoo.magic.plugin.floatingwin;

public interface FloatingWindowCallback {
    void onFloatingViewClicked(FloatingWindowView floatingView);
}
