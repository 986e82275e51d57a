/*
 * dyb_hot_update: the native side of HotUpdateNative. run() downloads the update package at
 * requestJson's "url" to optionsJson's "filePath" with libcurl; getPhaseCode(), getProgress() and
 * cancel() may be called from other threads while it blocks.
 */
#include <jni.h>
#include <curl/curl.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { PHASE_IDLE, PHASE_DOWNLOADING, PHASE_DONE, PHASE_FAILED, PHASE_CANCELLED };

static atomic_int phase = PHASE_IDLE;
static atomic_int progress;
static atomic_int cancelled;
static int client_ready;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    client_ready = curl_global_init(CURL_GLOBAL_DEFAULT) == CURLE_OK;
    return JNI_VERSION_1_6;
}

/* The string value of key in a flat JSON object, decoded into a new buffer, or NULL. */
static char *json_string(const char *json, const char *key) {
    size_t key_len = strlen(key);
    for (const char *p = json; (p = strchr(p, '"')) != NULL; p++) {
        if (strncmp(p + 1, key, key_len) != 0 || p[key_len + 1] != '"') continue;
        const char *q = p + key_len + 2;
        q += strspn(q, " \t\r\n");
        if (*q != ':') continue;
        q += 1 + strspn(q + 1, " \t\r\n");
        if (*q != '"') return NULL;
        // The decoded value is never longer than its JSON text.
        char *value = malloc(strlen(q)), *out = value;
        for (q++; *q && *q != '"'; q++) {
            if (*q != '\\') {
                *out++ = *q;
            } else if (!*++q) {
                break;
            } else if (*q == 'u') {
                unsigned c = 0;
                if (strspn(q + 1, "0123456789abcdefABCDEF") < 4) break;
                sscanf(q + 1, "%4x", &c);
                q += 4;
                if (c < 0x80) {
                    *out++ = (char) c;
                } else if (c < 0x800) {
                    *out++ = (char) (0xC0 | c >> 6);
                    *out++ = (char) (0x80 | (c & 0x3F));
                } else {
                    *out++ = (char) (0xE0 | c >> 12);
                    *out++ = (char) (0x80 | (c >> 6 & 0x3F));
                    *out++ = (char) (0x80 | (c & 0x3F));
                }
            } else {
                const char *escape = strchr("b\bf\fn\nr\rt\t", *q);
                *out++ = escape ? escape[1] : *q;
            }
        }
        *out = '\0';
        return value;
    }
    return NULL;
}

static char *java_json_string(JNIEnv *env, jstring json, const char *key) {
    if (!json) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, json, NULL);
    char *value = json_string(chars, key);
    (*env)->ReleaseStringUTFChars(env, json, chars);
    return value;
}

static void put_json_string(FILE *out, const char *s) {
    fputc('"', out);
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') {
            fprintf(out, "\\%c", *s);
        } else if ((unsigned char) *s < 0x20) {
            fprintf(out, "\\u%04x", *s);
        } else {
            fputc(*s, out);
        }
    }
    fputc('"', out);
}

static size_t on_write(char *data, size_t size, size_t count, void *file) {
    // Returning less than was given stops the transfer at this chunk.
    if (atomic_load(&cancelled)) return 0;
    return fwrite(data, 1, size * count, file);
}

static int on_progress(void *unused, curl_off_t total, curl_off_t now, curl_off_t up_total,
        curl_off_t up_now) {
    if (total > 0) atomic_store(&progress, (int) (now * 100 / total));
    return atomic_load(&cancelled);
}

JNIEXPORT jboolean JNICALL Java_io_dcloud_plugin_hotupdate_HotUpdateNative_probe(JNIEnv *env,
        jclass clazz) {
    return client_ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_io_dcloud_plugin_hotupdate_HotUpdateNative_run(JNIEnv *env,
        jclass clazz, jstring request_json, jstring options_json) {
    atomic_store(&cancelled, 0);
    atomic_store(&progress, 0);
    atomic_store(&phase, PHASE_DOWNLOADING);
    char *url = java_json_string(env, request_json, "url");
    char *path = java_json_string(env, options_json, "filePath");
    char message[CURL_ERROR_SIZE + 64] = "";
    long code = 0, size = 0;
    FILE *file = NULL;
    if (!url || !*url || !path || !*path) {
        code = -1;
        snprintf(message, sizeof message, "missing %s", !url || !*url ? "url" : "filePath");
    } else if ((file = fopen(path, "wb")) == NULL) {
        code = -2;
        snprintf(message, sizeof message, "cannot write %s", path);
    } else {
        CURL *curl = curl_easy_init();
        curl_easy_setopt(curl, CURLOPT_URL, url);
        curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
        curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
        curl_easy_setopt(curl, CURLOPT_ERRORBUFFER, message);
        curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_write);
        curl_easy_setopt(curl, CURLOPT_WRITEDATA, file);
        curl_easy_setopt(curl, CURLOPT_NOPROGRESS, 0L);
        curl_easy_setopt(curl, CURLOPT_XFERINFOFUNCTION, on_progress);
        code = curl_easy_perform(curl);
        curl_easy_cleanup(curl);
        size = ftell(file);
        if (fclose(file) != 0 && code == 0) {
            code = -2;
            snprintf(message, sizeof message, "cannot write %s", path);
        }
        if (code != 0) {
            remove(path);
            if (!message[0]) snprintf(message, sizeof message, "%s", curl_easy_strerror(code));
        }
    }
    int was_cancelled = code != 0 && atomic_load(&cancelled);
    if (was_cancelled) snprintf(message, sizeof message, "cancelled");
    if (code == 0) atomic_store(&progress, 100);
    atomic_store(&phase, code == 0 ? PHASE_DONE : was_cancelled ? PHASE_CANCELLED : PHASE_FAILED);

    char *json = NULL;
    size_t json_len = 0;
    FILE *out = open_memstream(&json, &json_len);
    fprintf(out, "{\"code\":%ld,", code);
    if (code == 0) {
        fputs("\"filePath\":", out);
        put_json_string(out, path);
        fprintf(out, ",\"size\":%ld}", size);
    } else {
        fputs("\"message\":", out);
        put_json_string(out, message);
        fputc('}', out);
    }
    fclose(out);
    jstring result = (*env)->NewStringUTF(env, json);
    free(json);
    free(url);
    free(path);
    return result;
}

JNIEXPORT jint JNICALL Java_io_dcloud_plugin_hotupdate_HotUpdateNative_getPhaseCode(JNIEnv *env,
        jclass clazz) {
    return atomic_load(&phase);
}

JNIEXPORT jint JNICALL Java_io_dcloud_plugin_hotupdate_HotUpdateNative_getProgress(JNIEnv *env,
        jclass clazz) {
    return atomic_load(&progress);
}

JNIEXPORT void JNICALL Java_io_dcloud_plugin_hotupdate_HotUpdateNative_cancel(JNIEnv *env,
        jclass clazz) {
    atomic_store(&cancelled, 1);
}
