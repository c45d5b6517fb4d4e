/*
 * Stand-in for the vendor's native media library "mediaench" (quarivia.Mediaench), which can't be
 * had. Its speex functions hand on to Debian's speexdsp (echo canceller and preprocessor: denoise,
 * AGC, VAD). Its audio device is no sound card: "Loopback" gives the microphone what was played,
 * "Null" records silence and drops what is played. Both run at 8 kHz, 16-bit mono, in real time.
 * UPnP is not done here. Build: see pom.xml (gcc -shared -fPIC ... -lspeexdsp).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define RING 64000
#define BYTES_PER_MS 16
static const char *devices = "Loopback\r\nNull";

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static unsigned char ring[RING];
static int ringStart = 0, ringCount = 0;
static int recLoopback = 1, playLoopback = 1;
static struct timespec recOpened;
static long long recRead = 0;

typedef struct { SpeexEchoState *echo; SpeexPreprocessState *pre; int frame; } Speex;
#define SPEEX_MAX 16
static Speex *speex[SPEEX_MAX];

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GInit(JNIEnv *env, jclass c, jint multi, jint pri) { return 1; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GDestroy(JNIEnv *env, jclass c, jint multi) { return 1; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GetVersion(JNIEnv *env, jclass c, jint multi) { return 5; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GDisableCommDevice(JNIEnv *env, jclass c, jint multi) { return 1; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GUPNP(JNIEnv *env, jclass c, jint multi, jint min, jint max) { return 0; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GGetUPNPExtIp(JNIEnv *env, jclass c, jint multi, jbyteArray wk) { return 0; }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioCheckVolume(JNIEnv *env, jclass c, jint multi) { return 0; }

/* A handle (1..) for sr/50 samples a frame: echo cancelling over ec_len samples when ec_len > 0, denoise when nr > 0 (nr 2: deeper), AGC toward volume * 8000, VAD. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexInit(JNIEnv *env, jclass c, jint multi, jint sr, jint chan, jint enh,
        jint ec_len, jint nr, jfloat volume, jint vad, jint agc) {
    int i, on;
    float level = volume * 8000;
    for (i = 0; i < SPEEX_MAX && speex[i]; i++);
    if (i == SPEEX_MAX || sr < 50) return 0;
    Speex *s = calloc(1, sizeof(Speex));
    s->frame = sr / 50;
    s->pre = speex_preprocess_state_init(s->frame, sr);
    if (ec_len > 0) {
        s->echo = speex_echo_state_init(s->frame, ec_len);
        speex_echo_ctl(s->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &sr);
        speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, s->echo);
    }
    on = nr > 0;
    speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_DENOISE, &on);
    if (on) { int db = nr > 1 ? -25 : -15; speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &db); }
    on = agc > 0;
    speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_AGC, &on);
    if (on) speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_AGC_LEVEL, &level);
    on = 1;
    if (vad > 0) speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_VAD, &on);
    on = enh > 0;
    speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_DEREVERB, &on);
    speex[i] = s;
    return i + 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexDestroy(JNIEnv *env, jclass c, jint spx) {
    if (spx < 1 || spx > SPEEX_MAX || !speex[spx - 1]) return 0;
    Speex *s = speex[spx - 1];
    if (s->echo) speex_echo_state_destroy(s->echo);
    speex_preprocess_state_destroy(s->pre);
    free(s);
    speex[spx - 1] = NULL;
    return 1;
}

/* Processes one captured frame in place, the played frame being the echo's reference: returns the VAD decision (1 when VAD is off). */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexProcess(JNIEnv *env, jclass c, jint spx, jbyteArray cap, jint cap_len,
        jbyteArray play, jint play_len) {
    if (spx < 1 || spx > SPEEX_MAX || !speex[spx - 1]) return 0;
    Speex *s = speex[spx - 1];
    if (cap_len < s->frame * 2 || (s->echo && play_len < s->frame * 2)) return 0;
    spx_int16_t in[s->frame], ref[s->frame], out[s->frame];
    (*env)->GetByteArrayRegion(env, cap, 0, s->frame * 2, (jbyte *) in);
    if (s->echo) {
        (*env)->GetByteArrayRegion(env, play, 0, s->frame * 2, (jbyte *) ref);
        speex_echo_cancellation(s->echo, in, ref, out);
        memcpy(in, out, sizeof(out));
    }
    int voice = speex_preprocess_run(s->pre, in);
    (*env)->SetByteArrayRegion(env, cap, 0, s->frame * 2, (jbyte *) in);
    return voice;
}

static int devList(JNIEnv *env, jbyteArray wk, jint size) {
    int n = strlen(devices);
    if (n > size) n = size;
    (*env)->SetByteArrayRegion(env, wk, 0, n, (const jbyte *) devices);
    return n;
}

/* 1 when the name is a device here ("Loopback" or "Null"; empty is the first), else 0. */
static int device(JNIEnv *env, jbyteArray wk, jint len, int *loopback) {
    char name[64] = {0};
    if (len > 63) len = 63;
    if (len > 0) (*env)->GetByteArrayRegion(env, wk, 0, len, (jbyte *) name);
    if (name[0] == 0 || strcmp(name, "Loopback") == 0) *loopback = 1;
    else if (strcmp(name, "Null") == 0) *loopback = 0;
    else return 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecInit(JNIEnv *env, jclass c, jint multi, jbyteArray wk, jint wk_len, jint mix, jint magic) {
    return device(env, wk, wk_len, &recLoopback);
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecOpen(JNIEnv *env, jclass c, jint multi) {
    pthread_mutex_lock(&mutex);
    clock_gettime(CLOCK_MONOTONIC, &recOpened);
    recRead = 0;
    pthread_mutex_unlock(&mutex);
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecClose(JNIEnv *env, jclass c, jint multi) { return 1; }

/* Blocks until wk_cnt bytes of audio are due since the device opened, then gives what was played (Loopback) or silence. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecRead(JNIEnv *env, jclass c, jint multi, jbyteArray wk, jint wk_start, jint wk_cnt) {
    struct timespec now;
    long long due = recRead + wk_cnt;
    for (;;) {
        clock_gettime(CLOCK_MONOTONIC, &now);
        long long ms = (now.tv_sec - recOpened.tv_sec) * 1000LL + (now.tv_nsec - recOpened.tv_nsec) / 1000000;
        if (ms * BYTES_PER_MS >= due) break;
        struct timespec wait = {0, 2000000};
        nanosleep(&wait, NULL);
    }
    unsigned char *buf = calloc(1, wk_cnt);
    pthread_mutex_lock(&mutex);
    int i, n = recLoopback && playLoopback ? (ringCount < wk_cnt ? ringCount : wk_cnt) : 0;
    for (i = 0; i < n; i++) buf[i] = ring[(ringStart + i) % RING];
    ringStart = (ringStart + n) % RING;
    ringCount -= n;
    recRead = due;
    pthread_mutex_unlock(&mutex);
    (*env)->SetByteArrayRegion(env, wk, wk_start, wk_cnt, (jbyte *) buf);
    free(buf);
    return wk_cnt;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecDevList(JNIEnv *env, jclass c, jint multi, jbyteArray wk, jint wk_size) {
    return devList(env, wk, wk_size);
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayInit(JNIEnv *env, jclass c, jint multi, jbyteArray wk, jint wk_len, jint sr, jint ds) {
    return device(env, wk, wk_len, &playLoopback);
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayOpen(JNIEnv *env, jclass c, jint multi) {
    pthread_mutex_lock(&mutex);
    ringCount = 0;
    pthread_mutex_unlock(&mutex);
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayClose(JNIEnv *env, jclass c, jint multi) { return 1; }

/* Plays: the Loopback device keeps the audio for the microphone (the oldest goes when it is full), Null drops it. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayWrite(JNIEnv *env, jclass c, jint multi, jbyteArray wk, jint wk_len) {
    unsigned char *buf = malloc(wk_len);
    (*env)->GetByteArrayRegion(env, wk, 0, wk_len, (jbyte *) buf);
    pthread_mutex_lock(&mutex);
    int i;
    for (i = 0; playLoopback && i < wk_len; i++) {
        if (ringCount == RING) { ringStart = (ringStart + 1) % RING; ringCount--; }
        ring[(ringStart + ringCount++) % RING] = buf[i];
    }
    pthread_mutex_unlock(&mutex);
    free(buf);
    return wk_len;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayGetQueue(JNIEnv *env, jclass c, jint multi) {
    pthread_mutex_lock(&mutex);
    int n = playLoopback ? ringCount : 0;
    pthread_mutex_unlock(&mutex);
    return n;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayDevList(JNIEnv *env, jclass c, jint multi, jbyteArray wk, jint wk_size) {
    return devList(env, wk, wk_size);
}
