/*
 * Turns a WebM recording into an AAC .m4a file by way of a temporary PCM file placed beside the
 * input. transcodeWebmToM4a tries the native decoder first and falls back to VoiceWebmDecoder;
 * both fill a two-slot array with the sample rate and channel count. encodePcmToM4a then loads the
 * PCM into memory, runs it through a MediaCodec AAC encoder and writes the encoded frames with a
 * MediaMuxer.
 */
package io.dcloud.plugin.voice;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class VoiceTranscoder {
    private static final String TAG = "DongYouBaoVoice";
    private static final int BIT_RATE = 64_000;
    /**
     * Dequeue wait in microseconds; a timeout just yields a negative index and the loop retries.
     */
    private static final int TIMEOUT_US = 10_000;

    private VoiceTranscoder() {
    }

    /**
     * Returns true only if a decoder reports a positive sample rate and channel count and encoding
     * succeeds; any exception is logged and reported as false.
     */
    public static boolean transcodeWebmToM4a(String inputPath, String outputPath) {
        if (inputPath == null || outputPath == null) return false;
        File in = new File(inputPath);
        if (!in.isFile() || in.length() <= 0) {
            Log.e(TAG, "transcodeWebmToM4a missing input=" + inputPath);
            return false;
        }
        // For example, a.webm decodes into a.webm.pcm.tmp.
        File pcm = new File(inputPath + ".pcm.tmp");
        // Index 0 receives the sample rate in Hz, index 1 the channel count.
        int[] pcmInfo = new int[2];
        try {
            boolean decoded = VoiceTranscodeNative.decodeWebmToPcm(
                    inputPath, pcm.getAbsolutePath(), pcmInfo);
            if (!decoded) {
                Log.w(TAG, "native decode failed, try MediaCodec in=" + inputPath);
                decoded = VoiceWebmDecoder.decodeToPcm(
                        inputPath, pcm.getAbsolutePath(), pcmInfo);
            }
            if (!decoded) {
                Log.e(TAG, "transcodeWebmToM4a decode failed in=" + inputPath);
                return false;
            }
            int sampleRate = pcmInfo[0];
            int channels = pcmInfo[1];
            // Catches a decoder that reports success but leaves pcmInfo at zero.
            if (sampleRate <= 0 || channels <= 0) return false;
            boolean ok = encodePcmToM4a(pcm, outputPath, sampleRate, channels);
            if (ok) {
                Log.i(TAG, "transcodeWebmToM4a ok out=" + outputPath
                        + " bytes=" + new File(outputPath).length());
            }
            return ok;
        } catch (Exception e) {
            Log.e(TAG, "transcodeWebmToM4a fail in=" + inputPath, e);
            return false;
        } finally {
            // Runs on every exit path, including exceptions, to remove the intermediate PCM.
            if (pcm.exists()) pcm.delete();
        }
    }

    /**
     * Alternates queueing PCM input and draining encoded output until the encoder flags end of
     * stream; fails on a null buffer, a second format change, or data that arrives before the
     * muxer starts.
     */
    private static boolean encodePcmToM4a(File pcmFile, String outputPath,
                                          int sampleRate, int channels) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);

        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        int trackIndex = -1;
        boolean muxerStarted = false;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            byte[] pcmBytes = readAllBytes(pcmFile);
            // 16-bit PCM: two bytes per sample per channel
            int frameBytes = channels * 2;
            int offset = 0;
            long presentationUs = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inIndex);
                        if (inputBuffer == null) {
                            return false;
                        }
                        inputBuffer.clear();
                        int capacity = inputBuffer.capacity();
                        int remaining = pcmBytes.length - offset;
                        // After the last byte, an empty END_OF_STREAM buffer makes the encoder
                        // flush; inputDone stops further input dequeues.
                        if (remaining <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, presentationUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // Rounds capacity down to whole frames so no sample is split across
                            // buffers; stereo's 4-byte frames with a capacity of 16386 give 16384.
                            int chunk = Math.min(capacity - (capacity % frameBytes), remaining);
                            // Covers a capacity smaller than one frame, so offset still advances.
                            if (chunk <= 0) chunk = Math.min(capacity, remaining);
                            inputBuffer.put(pcmBytes, offset, chunk);
                            codec.queueInputBuffer(inIndex, 0, chunk, presentationUs, 0);
                            offset += chunk;
                            // Advances by the chunk's frame count; 16384 bytes of 44100 Hz stereo
                            // is 4096 frames, so 4096 * 1000000 / 44100 = 92879 us.
                            presentationUs += (chunk / frameBytes) * 1_000_000L / sampleRate;
                        }
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // The muxer can take a track only once the encoder reports its actual output
                // format, so the track is added and the muxer started here.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) return false;
                    trackIndex = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIndex >= 0) {
                    ByteBuffer outBuffer = codec.getOutputBuffer(outIndex);
                    if (outBuffer == null) return false;
                    // Config data already travels in the format given to addTrack, so it is not
                    // written as a sample.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size > 0) {
                        if (!muxerStarted) return false;
                        outBuffer.position(info.offset);
                        outBuffer.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIndex, outBuffer, info);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // The last output buffer carries this flag, which ends the loop.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
            // False when the encoder finished without ever reporting a format, so nothing was
            // written.
            return muxerStarted;
        } finally {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            // Stopped only after a successful start, since stopping an unstarted muxer throws.
            if (muxerStarted) {
                try {
                    muxer.stop();
                } catch (Exception ignored) {
                }
            }
            if (muxer != null) muxer.release();
        }
    }

    /**
     * Uses one read sized to the file length; a short read returns just the bytes obtained, and a
     * read of zero or end of stream yields an empty array.
     */
    private static byte[] readAllBytes(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            int size = (int) file.length();
            byte[] buf = new byte[size];
            int read = input.read(buf);
            if (read <= 0) return new byte[0];
            if (read == size) return buf;
            byte[] out = new byte[read];
            System.arraycopy(buf, 0, out, 0, read);
            return out;
        } finally {
            input.close();
        }
    }
}
