/*
 * libJniLame: the native side of com.wellelor.recorder.JniUtils, on LAME (libmp3lame).
 * One encoder at a time. PCM is interleaved 16-bit stereo; the MP3 is appended to the file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>

static lame_global_flags *gf = NULL;
static FILE *out = NULL;
static char *outPath = NULL;
static int outRate = 0;

/* Writes what the encoder still holds, closes the file and ends the encoder. */
static void finish(void)
{
    unsigned char buf[7200];
    int n;

    if (gf == NULL) {
        return;
    }
    if (out == NULL && outPath != NULL) {
        out = fopen(outPath, "ab");
    }
    n = lame_encode_flush(gf, buf, sizeof(buf));
    if (out != NULL) {
        if (n > 0) {
            fwrite(buf, 1, n, out);
        }
        fclose(out);
        out = NULL;
    }
    lame_close(gf);
    gf = NULL;
}

static int open_encoder(const char *path, int rate)
{
    gf = lame_init();
    lame_set_in_samplerate(gf, rate);
    lame_set_out_samplerate(gf, rate);
    lame_set_num_channels(gf, 2);
    lame_set_quality(gf, 5);
    if (lame_init_params(gf) < 0) {
        lame_close(gf);
        gf = NULL;
        return -1;
    }
    free(outPath);
    outPath = strdup(path);
    outRate = rate;
    return 0;
}

JNIEXPORT void JNICALL Java_com_wellelor_recorder_JniUtils_transPcmToMp3(JNIEnv *env, jclass clazz,
        jshortArray samples, jint nBufferRead, jstring filePath, jint bitrate)
{
    const char *path;
    jshort *pcm;
    int frames, size, n;
    unsigned char *mp3;

    if (nBufferRead <= 0) {
        return;
    }
    path = (*env)->GetStringUTFChars(env, filePath, NULL);
    /* A new file or rate ends the old encoder without writing its tail into the new file. */
    if (gf != NULL && (strcmp(path, outPath) != 0 || bitrate != outRate)) {
        if (out != NULL) {
            fclose(out);
            out = NULL;
        }
        lame_close(gf);
        gf = NULL;
    }
    if (gf == NULL && open_encoder(path, bitrate) < 0) {
        (*env)->ReleaseStringUTFChars(env, filePath, path);
        return;
    }
    if (out == NULL) {
        out = fopen(path, "ab");
    }
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (out == NULL) {
        return;
    }

    frames = nBufferRead / 2;
    size = (int) (1.25 * frames + 7200);
    mp3 = malloc(size);
    pcm = (*env)->GetShortArrayElements(env, samples, NULL);
    n = lame_encode_buffer_interleaved(gf, pcm, frames, mp3, size);
    (*env)->ReleaseShortArrayElements(env, samples, pcm, JNI_ABORT);
    if (n > 0) {
        fwrite(mp3, 1, n, out);
    }
    free(mp3);
}

JNIEXPORT void JNICALL Java_com_wellelor_recorder_JniUtils_stopRecord(JNIEnv *env, jclass clazz)
{
    finish();
}

/* Keeps the encoder, so a resumed recording goes on in the same stream. */
JNIEXPORT void JNICALL Java_com_wellelor_recorder_JniUtils_pauseRecord(JNIEnv *env, jclass clazz)
{
    if (out != NULL) {
        fclose(out);
        out = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_wellelor_recorder_JniUtils_pauseToStop(JNIEnv *env, jclass clazz,
        jstring file_name, jint bitrate)
{
    finish();
}
