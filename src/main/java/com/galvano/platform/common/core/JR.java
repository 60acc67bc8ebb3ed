package com.galvano.platform.common.core;

import android.content.Context;

import com.galvano.platform.common.JoypleGameInfoManager;

/**
 * Looks up the SDK's resources by name in the game's package, so the SDK needs no R class of its
 * own.
 */
public class JR {

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    /**
     * The colour itself, not its resource id.
     */
    public static int colorData(String name) {
        return context().getResources().getColor(color(name), null);
    }

    private static int identifier(String name, String type) {
        Context context = context();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static Context context() {
        return JoypleGameInfoManager.GetInstance().getMainContext();
    }
}
