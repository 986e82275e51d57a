/*
 * Declares static native methods backed by the dyb_hot_update library, which is loaded once when
 * this class is first initialized.
 */
package io.dcloud.plugin.hotupdate;

public final class HotUpdateNative {

    static {
        System.loadLibrary("dyb_hot_update");
    }

    private HotUpdateNative() {
    }

    static native boolean probe();

    static native String run(String requestJson, String optionsJson);

    static native int getPhaseCode();

    static native int getProgress();

    static native void cancel();
}
