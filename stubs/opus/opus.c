/*
 * Stand-in for the native Opus library "opx64" that org.jitsi.impl.neomedia.codec.audio.opus.Opus
 * binds, which is not served in a form that class can bind. Each native the class calls hands on to
 * Debian's libopus (libopus-dev); a handle is one struct holding the encoder or the decoder and its
 * channels. Build: see pom.xml (gcc -shared -fPIC ... -lopus).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define F(name) JNICALL Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name

typedef struct { OpusEncoder *enc; OpusDecoder *dec; int channels; } Codec;
#define C(h) ((Codec *) (intptr_t) (h))

JNIEXPORT jlong F(encoder_1create)(JNIEnv *env, jclass c, jint fs, jint channels) {
    int err;
    OpusEncoder *enc = opus_encoder_create(fs, channels, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK) return 0;
    Codec *codec = calloc(1, sizeof(Codec));
    codec->enc = enc;
    codec->channels = channels;
    return (jlong) (intptr_t) codec;
}

JNIEXPORT void F(encoder_1destroy)(JNIEnv *env, jclass c, jlong h) {
    opus_encoder_destroy(C(h)->enc);
    free(C(h));
}

#define SET(name, request) JNIEXPORT jint F(encoder_1set_1##name)(JNIEnv *env, jclass c, jlong h, jint v) { \
    return opus_encoder_ctl(C(h)->enc, request(v)); }
SET(bitrate, OPUS_SET_BITRATE)
SET(bandwidth, OPUS_SET_BANDWIDTH)
SET(vbr, OPUS_SET_VBR)
SET(complexity, OPUS_SET_COMPLEXITY)
SET(inband_1fec, OPUS_SET_INBAND_FEC)
SET(dtx, OPUS_SET_DTX)
SET(packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)

JNIEXPORT jint F(encoder_1get_1bandwidth)(JNIEnv *env, jclass c, jlong h) {
    opus_int32 v = 0;
    opus_encoder_ctl(C(h)->enc, OPUS_GET_BANDWIDTH(&v));
    return v;
}

/* frameSize samples a channel from pcm (16-bit, from byte offset off) into at most max bytes of data. */
JNIEXPORT jint F(encode)(JNIEnv *env, jclass c, jlong h, jbyteArray pcm, jint off, jint frameSize, jbyteArray data, jint max) {
    if (off < 0 || off + 2 * frameSize * C(h)->channels > (*env)->GetArrayLength(env, pcm)) return OPUS_BAD_ARG;
    if (max > (*env)->GetArrayLength(env, data)) max = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
    int n = opus_encode(C(h)->enc, (const opus_int16 *) (in + off), frameSize, (unsigned char *) out, max);
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, out, 0);
    return n;
}

JNIEXPORT jlong F(decoder_1create)(JNIEnv *env, jclass c, jint fs, jint channels) {
    int err;
    OpusDecoder *dec = opus_decoder_create(fs, channels, &err);
    if (err != OPUS_OK) return 0;
    Codec *codec = calloc(1, sizeof(Codec));
    codec->dec = dec;
    codec->channels = channels;
    return (jlong) (intptr_t) codec;
}

JNIEXPORT void F(decoder_1destroy)(JNIEnv *env, jclass c, jlong h) {
    opus_decoder_destroy(C(h)->dec);
    free(C(h));
}

JNIEXPORT jint F(decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint off, jint len) {
    if (off < 0 || len < 1 || off + len > (*env)->GetArrayLength(env, data)) return OPUS_BAD_ARG;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    int n = opus_decoder_get_nb_samples(C(h)->dec, (const unsigned char *) (in + off), len);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return n;
}

/* Decodes len bytes of data into pcm (16-bit), at most frameSize samples a channel and no more than pcm holds. */
JNIEXPORT jint F(decode)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint off, jint len, jbyteArray pcm, jint frameSize, jint fec) {
    if (off < 0 || len < 0 || off + len > (*env)->GetArrayLength(env, data)) return OPUS_BAD_ARG;
    int room = (*env)->GetArrayLength(env, pcm) / (2 * C(h)->channels);
    if (frameSize > room) frameSize = room;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, pcm, NULL);
    int n = opus_decode(C(h)->dec, len > 0 ? (const unsigned char *) (in + off) : NULL, len, (opus_int16 *) out, frameSize, fec);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pcm, out, 0);
    return n;
}
