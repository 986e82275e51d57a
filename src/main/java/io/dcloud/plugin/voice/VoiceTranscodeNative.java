/*
 * Binds the native WebM-to-PCM decoder in dyb_voice_transcode; callers read pcmInfo back as sample
 * rate, then channel count.
 */
package io.dcloud.plugin.voice;

public final class VoiceTranscodeNative {

    static {
        System.loadLibrary("dyb_voice_transcode");
    }

    private VoiceTranscodeNative() {
    }

    static native boolean decodeWebmToPcm(String inputPath, String outputPcmPath, int[] pcmInfo);
}
