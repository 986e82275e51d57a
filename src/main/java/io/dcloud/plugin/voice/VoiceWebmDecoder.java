/*
 * Decodes the first audio track of a file to raw PCM with the platform MediaExtractor and
 * MediaCodec, writes the bytes to a second file, and reports the sample rate and channel count
 * through a two-element array. decodeToPcm picks the track with selectAudioTrack and configures a
 * decoder for it. It then loops, feeding compressed samples into the codec and draining decoded
 * buffers through pcmBytesFromDecoder, which turns float output into 16-bit samples. The class
 * holds no state, and decodeToPcm releases the codec, the extractor and the output stream in its
 * finally block.
 */
package io.dcloud.plugin.voice;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 用系统 {@link MediaExtractor}+{@link MediaCodec} 将录音解码为原始 PCM。
 */
final class VoiceWebmDecoder {

    /**
     * Not instantiable; the class is used only through its static methods.
     */
    private VoiceWebmDecoder() {
    }

    private static final String TAG = "DemoAppVoice";

    /**
     * Microseconds each dequeue call may wait (10 ms), so the loop polls the codec instead of
     * blocking indefinitely.
     */
    private static final int TIMEOUT_US = 10_000;

    /**
     * 将首个音轨解码为 PCM（浮点输出转为 16 位），写入 {@code rawPcmAbsolutePath}。
     *
     * @param outMeta {@code [0]=sampleRate, [1]=channels}
     * @return 是否成功写入非空音频
     */
    static boolean decodeToPcm(String audioAbsolutePath, String rawPcmAbsolutePath, int[] outMeta) {
        // Rejects null arguments, and an outMeta too short to hold both the rate and the channel
        // count, before any file is opened.
        if (audioAbsolutePath == null || rawPcmAbsolutePath == null || outMeta == null || outMeta.length < 2) {
            return false;
        }
        File input = new File(audioAbsolutePath);
        if (!input.isFile() || input.length() <= 0L) {
            Log.e(TAG, "decodeToPcm missing input=" + audioAbsolutePath);
            return false;
        }

        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        FileOutputStream pcmOutput = null;
        try {
            extractor.setDataSource(audioAbsolutePath);
            int trackIndex = selectAudioTrack(extractor);
            if (trackIndex < 0) {
                Log.e(TAG, "decodeToPcm no audio track in=" + audioAbsolutePath);
                return false;
            }
            extractor.selectTrack(trackIndex);
            MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
            String mime = inputFormat.getString(MediaFormat.KEY_MIME);
            if (mime == null || !mime.startsWith("audio/")) {
                Log.e(TAG, "decodeToPcm bad mime=" + mime);
                return false;
            }
            // Falls back to 48000 Hz and mono when the container omits these keys; a later output
            // format change may overwrite both.
            int inSampleRate = inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000;
            int inChannels = inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(inputFormat, null, null, 0);
            codec.start();

            pcmOutput = new FileOutputStream(rawPcmAbsolutePath);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean sawInputEos = false;
            boolean sawOutputEos = false;
            // Assumed 16-bit until the decoder's output format reports KEY_PCM_ENCODING.
            int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;

            // Each pass makes one input attempt and one output attempt. A negative index from a
            // timed-out dequeue just goes round again. The loop ends only when an output buffer
            // carries the end-of-stream flag.
            while (!sawOutputEos) {
                if (!sawInputEos) {
                    int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        if (inputBuffer != null) {
                            int sampleSize = extractor.readSampleData(inputBuffer, 0);
                            // A negative size means the extractor has no more samples, so an empty
                            // buffer flagged END_OF_STREAM is queued to make the codec flush its
                            // remaining output.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0L,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawInputEos = true;
                            } else {
                                long pts = extractor.getSampleTime();
                                codec.queueInputBuffer(inputIndex, 0, sampleSize, pts, 0);
                                // Moves to the next sample only after this one is queued, so no
                                // sample is skipped or read twice.
                                extractor.advance();
                            }
                        } else {
                            // Returning here still runs the finally block, so every resource is
                            // released.
                            return false;
                        }
                    }
                }

                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                // The decoder reports its real output rate, channel count and encoding here,
                // before the buffers they describe. The updated values drive the conversion of
                // later buffers and are what outMeta receives.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        inSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        inChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        pcmEncoding = outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
                    }
                } else if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        byte[] bytes = pcmBytesFromDecoder(outputBuffer, bufferInfo.offset,
                                bufferInfo.size, pcmEncoding);
                        if (bytes.length > 0) {
                            pcmOutput.write(bytes);
                        }
                    }
                    // Every dequeued buffer goes back to the codec, even an empty one. The EOS
                    // check comes after the write because the last buffer may still hold data.
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEos = true;
                    }
                }
            }

            pcmOutput.flush();
            File rawPcm = new File(rawPcmAbsolutePath);
            // Flushed output of zero bytes counts as failure, so a file that decoded to nothing
            // reports false.
            if (rawPcm.length() <= 0L) {
                Log.e(TAG, "decodeToPcm empty pcm in=" + audioAbsolutePath);
                return false;
            }
            outMeta[0] = inSampleRate;
            // Never reports fewer than one channel, even if a format reported zero.
            outMeta[1] = Math.max(1, inChannels);
            Log.i(TAG, "decodeToPcm ok java sr=" + inSampleRate + " ch=" + inChannels
                    + " bytes=" + rawPcm.length());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "decodeToPcm fail in=" + audioAbsolutePath, e);
            return false;
        } finally {
            try {
                if (pcmOutput != null) {
                    pcmOutput.close();
                }
            } catch (IOException ignored) {
            }
            // stop is guarded because it can throw, for example when the codec never started. This
            // way release and extractor.release still run.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            extractor.release();
        }
    }

    private static byte[] pcmBytesFromDecoder(ByteBuffer data, int offset, int size, int pcmEncoding) {
        ((Buffer) data).position(offset);
        ((Buffer) data).limit(offset + size);
        // Float samples take 4 bytes each. Each is scaled by 32767, rounded, clamped, and written
        // as little-endian 16-bit. For example, 0.5 gives round(16383.5) = 16384, written as bytes
        // 0x00, 0x40. Trailing bytes beyond a multiple of 4 are dropped.
        if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
            data.order(ByteOrder.LITTLE_ENDIAN);
            int floatCount = size / 4;
            byte[] shortPcm = new byte[floatCount * 2];
            for (int i = 0; i < floatCount; i++) {
                float sample = data.getFloat();
                int pcm16 = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
                        Math.round(sample * Short.MAX_VALUE)));
                shortPcm[i * 2] = (byte) (pcm16 & 0xff);
                shortPcm[i * 2 + 1] = (byte) ((pcm16 >> 8) & 0xff);
            }
            return shortPcm;
        }
        // Any other encoding is copied byte for byte, without conversion.
        byte[] shortPcm = new byte[size];
        data.get(shortPcm);
        return shortPcm;
    }

    private static int selectAudioTrack(MediaExtractor extractor) {
        // Returns the index of the first track whose MIME type starts with "audio/", or -1 if no
        // track does.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }
}
