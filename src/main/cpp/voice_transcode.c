/*
 * dyb_voice_transcode: VoiceTranscodeNative.decodeWebmToPcm. Walks a WebM (Matroska/EBML) file,
 * takes its first audio track and, when that is Opus, decodes every frame with libopus to
 * interleaved 16-bit little-endian PCM at 48000 Hz, dropping the OpusHead's pre-skip.
 */
#include <jni.h>
#include <opus/opus.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ID_EBML 0x1A45DFA3
#define ID_SEGMENT 0x18538067
#define ID_CLUSTER 0x1F43B675
#define ID_TRACKS 0x1654AE6B
#define ID_TRACK_ENTRY 0xAE
#define ID_TRACK_NUMBER 0xD7
#define ID_TRACK_TYPE 0x83
#define ID_CODEC_ID 0x86
#define ID_CODEC_PRIVATE 0x63A2
#define ID_BLOCK_GROUP 0xA0
#define ID_BLOCK 0xA1
#define ID_SIMPLE_BLOCK 0xA3
#define TRACK_TYPE_AUDIO 2
#define UNKNOWN_SIZE UINT64_MAX
#define MAX_TRACKS 16
#define MAX_FRAME_SAMPLES 5760

typedef struct {
    uint64_t number, type;
    int opus, channels, pre_skip;
} Track;

/* Reads one EBML variable-length integer; an ID keeps its marker bit. Returns its length, 0 if
 * none fits. A size whose value bits are all ones is unknown (Segment and Cluster as a browser's
 * MediaRecorder writes them). */
static int read_vint(const uint8_t *p, const uint8_t *end, int is_id, uint64_t *value) {
    if (p >= end || *p == 0) return 0;
    int len = 1;
    while (!(*p & (0x80 >> (len - 1)))) len++;
    if (end - p < len) return 0;
    uint64_t v = is_id ? *p : *p & (0xFF >> len);
    for (int i = 1; i < len; i++) v = v << 8 | p[i];
    *value = !is_id && v == (1ULL << (7 * len)) - 1 ? UNKNOWN_SIZE : v;
    return len;
}

static uint64_t read_uint(const uint8_t *p, uint64_t size) {
    uint64_t v = 0;
    while (size--) v = v << 8 | *p++;
    return v;
}

/* Writes the PCM of the first audio track to out. Returns the bytes written, or -1 when the file
 * is not WebM, has no Opus audio track, or a frame fails to decode. */
static long decode_webm(const uint8_t *p, const uint8_t *end, FILE *out, int *channels) {
    Track tracks[MAX_TRACKS];
    int track_count = 0;
    Track *audio = NULL;
    OpusDecoder *decoder = NULL;
    opus_int16 pcm[MAX_FRAME_SAMPLES * 2];
    int skip = 0;
    long written = 0;
    uint64_t id, size;
    if (read_vint(p, end, 1, &id) == 0 || id != ID_EBML) return -1;
    while (p < end) {
        int id_len = read_vint(p, end, 1, &id);
        int size_len = id_len ? read_vint(p + id_len, end, 0, &size) : 0;
        if (size_len == 0) break;
        const uint8_t *data = p + id_len + size_len;
        // Master elements on the way to the blocks are entered, whatever their size says.
        if (id == ID_SEGMENT || id == ID_CLUSTER || id == ID_TRACKS || id == ID_BLOCK_GROUP
                || id == ID_TRACK_ENTRY) {
            if (id == ID_TRACK_ENTRY && track_count < MAX_TRACKS) {
                memset(&tracks[track_count++], 0, sizeof(Track));
            }
            p = data;
            continue;
        }
        // A recording cut short ends at its last whole element.
        if (size == UNKNOWN_SIZE || size > (uint64_t) (end - data)) break;
        Track *track = track_count ? &tracks[track_count - 1] : NULL;
        if (track && id == ID_TRACK_NUMBER) {
            track->number = read_uint(data, size);
        } else if (track && id == ID_TRACK_TYPE) {
            track->type = read_uint(data, size);
        } else if (track && id == ID_CODEC_ID) {
            track->opus = size == 6 && memcmp(data, "A_OPUS", 6) == 0;
        } else if (track && id == ID_CODEC_PRIVATE && size >= 19 && memcmp(data, "OpusHead", 8) == 0) {
            track->channels = data[9];
            track->pre_skip = data[10] | data[11] << 8;
        } else if (id == ID_SIMPLE_BLOCK || id == ID_BLOCK) {
            if (!audio) {
                for (int i = 0; i < track_count && !audio; i++) {
                    if (tracks[i].type == TRACK_TYPE_AUDIO) audio = &tracks[i];
                }
                if (!audio || !audio->opus || audio->channels < 1 || audio->channels > 2) break;
                int error;
                decoder = opus_decoder_create(48000, audio->channels, &error);
                if (!decoder) break;
                skip = audio->pre_skip;
            }
            uint64_t number;
            int number_len = read_vint(data, data + size, 0, &number);
            // Track number, 16-bit timecode and flags come before the frame.
            if (number_len == 0 || size < (uint64_t) number_len + 3) break;
            if (number == audio->number) {
                // Laced blocks carry several frames; this decoder leaves them to the fallback.
                if (data[number_len + 2] & 0x06) {
                    written = -1;
                    break;
                }
                const uint8_t *frame = data + number_len + 3;
                int samples = opus_decode(decoder, frame, (opus_int32) (data + size - frame), pcm,
                        MAX_FRAME_SAMPLES, 0);
                if (samples < 0) {
                    written = -1;
                    break;
                }
                int dropped = samples < skip ? samples : skip;
                skip -= dropped;
                size_t bytes = (size_t) (samples - dropped) * audio->channels * sizeof(opus_int16);
                if (fwrite(pcm + dropped * audio->channels, 1, bytes, out) != bytes) {
                    written = -1;
                    break;
                }
                written += (long) bytes;
            }
        }
        p = data + size;
    }
    if (decoder) opus_decoder_destroy(decoder);
    if (!audio || !decoder) return -1;
    *channels = audio->channels;
    return written;
}

JNIEXPORT jboolean JNICALL Java_io_dcloud_plugin_voice_VoiceTranscodeNative_decodeWebmToPcm(
        JNIEnv *env, jclass clazz, jstring input_path, jstring output_pcm_path, jintArray pcm_info) {
    if (!input_path || !output_pcm_path || !pcm_info || (*env)->GetArrayLength(env, pcm_info) < 2) {
        return JNI_FALSE;
    }
    const char *in_path = (*env)->GetStringUTFChars(env, input_path, NULL);
    const char *out_path = (*env)->GetStringUTFChars(env, output_pcm_path, NULL);
    long written = -1;
    int channels = 0;
    FILE *in = fopen(in_path, "rb");
    if (in) {
        fseek(in, 0, SEEK_END);
        long length = ftell(in);
        fseek(in, 0, SEEK_SET);
        uint8_t *buffer = length > 0 ? malloc((size_t) length) : NULL;
        FILE *out = buffer && fread(buffer, 1, (size_t) length, in) == (size_t) length
                ? fopen(out_path, "wb") : NULL;
        if (out) {
            written = decode_webm(buffer, buffer + length, out, &channels);
            if (fclose(out) != 0) written = -1;
            if (written <= 0) remove(out_path);
        }
        free(buffer);
        fclose(in);
    }
    (*env)->ReleaseStringUTFChars(env, input_path, in_path);
    (*env)->ReleaseStringUTFChars(env, output_pcm_path, out_path);
    if (written <= 0) return JNI_FALSE;
    jint info[2] = {48000, channels};
    (*env)->SetIntArrayRegion(env, pcm_info, 0, 2, info);
    return JNI_TRUE;
}
