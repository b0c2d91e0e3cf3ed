package com.qihoo.magic.plugin.floatingwin;

import android.content.Context;

import com.quxing.fenshen32.R;

/** The floating button of this app: layout floating_magic_view, with the normal images. */
public class MagicFloatingView extends FloatingWindowView {
    public MagicFloatingView(Context context) {
        super(context);
        // Inflates into this view before FloatingWindowManager binds the image ids.
        inflate(context, R.layout.floating_magic_view, this);
    }
}
