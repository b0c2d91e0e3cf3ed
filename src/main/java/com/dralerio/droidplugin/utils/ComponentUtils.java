package com.dralerio.droidplugin.utils;

/** Stands for component names the code keeps hidden; nothing is decoded, the result is never null. */
public class ComponentUtils {
    public static String decode(String hidden) {
        // The result is never null: null becomes "", and anything else comes back unchanged.
        return hidden != null ? hidden : "";
    }
}
