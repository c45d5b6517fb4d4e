/*
 * Stand-in (with stubs/xiph/org/xiph/libvorbis) for the Vorbis encoder classes quarivia.OggVorbisEncoder
 * calls, which no served package has: the natives of org.xiph.libvorbis.vorbisenc ("vorbisjni"), each
 * handing on to Debian's libvorbisenc (libvorbis-dev). Build: see pom.xml (gcc -shared -fPIC ...
 * -lvorbisenc -lvorbis).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <vorbis/vorbisenc.h>

#define F(name) JNICALL Java_org_xiph_libvorbis_vorbisenc_##name
#define P(type, h) ((type *) (intptr_t) (h))
#define H(p) ((jlong) (intptr_t) (p))

JNIEXPORT jlong F(info)(JNIEnv *env, jclass c) {
    vorbis_info *vi = malloc(sizeof(vorbis_info));
    vorbis_info_init(vi);
    return H(vi);
}

JNIEXPORT jint F(initVbr)(JNIEnv *env, jclass c, jlong vi, jint channels, jint rate, jfloat quality) {
    return vorbis_encode_init_vbr(P(vorbis_info, vi), channels, rate, quality);
}

JNIEXPORT jlong F(comment)(JNIEnv *env, jclass c) {
    vorbis_comment *vc = malloc(sizeof(vorbis_comment));
    vorbis_comment_init(vc);
    return H(vc);
}

JNIEXPORT void F(addTag)(JNIEnv *env, jclass c, jlong vc, jstring tag, jstring contents) {
    const char *t = (*env)->GetStringUTFChars(env, tag, NULL), *v = (*env)->GetStringUTFChars(env, contents, NULL);
    vorbis_comment_add_tag(P(vorbis_comment, vc), t, v);
    (*env)->ReleaseStringUTFChars(env, tag, t);
    (*env)->ReleaseStringUTFChars(env, contents, v);
}

JNIEXPORT jlong F(analysisInit)(JNIEnv *env, jclass c, jlong vi) {
    vorbis_dsp_state *vd = malloc(sizeof(vorbis_dsp_state));
    if (vorbis_analysis_init(vd, P(vorbis_info, vi)) == 0) return H(vd);
    free(vd);
    return 0;
}

/* Gives the packet to the Java one (com.jcraft.jogg.Packet's fields), its bytes copied. */
static void packet(JNIEnv *env, jobject to, ogg_packet *op) {
    jclass c = (*env)->GetObjectClass(env, to);
    jbyteArray bytes = (*env)->NewByteArray(env, op->bytes);
    (*env)->SetByteArrayRegion(env, bytes, 0, op->bytes, (jbyte *) op->packet);
    (*env)->SetObjectField(env, to, (*env)->GetFieldID(env, c, "packet_base", "[B"), bytes);
    (*env)->SetIntField(env, to, (*env)->GetFieldID(env, c, "packet", "I"), 0);
    (*env)->SetIntField(env, to, (*env)->GetFieldID(env, c, "bytes", "I"), op->bytes);
    (*env)->SetIntField(env, to, (*env)->GetFieldID(env, c, "b_o_s", "I"), op->b_o_s);
    (*env)->SetIntField(env, to, (*env)->GetFieldID(env, c, "e_o_s", "I"), op->e_o_s);
    (*env)->SetLongField(env, to, (*env)->GetFieldID(env, c, "granulepos", "J"), op->granulepos);
    (*env)->SetLongField(env, to, (*env)->GetFieldID(env, c, "packetno", "J"), op->packetno);
}

JNIEXPORT jint F(headerout)(JNIEnv *env, jclass c, jlong vd, jlong vc, jobject header, jobject comm, jobject code) {
    ogg_packet p[3];
    int r = vorbis_analysis_headerout(P(vorbis_dsp_state, vd), P(vorbis_comment, vc), &p[0], &p[1], &p[2]);
    if (r != 0) return r;
    packet(env, header, &p[0]);
    packet(env, comm, &p[1]);
    packet(env, code, &p[2]);
    return 0;
}

JNIEXPORT void F(wrote)(JNIEnv *env, jclass c, jlong vd, jobjectArray pcm, jint vals) {
    vorbis_dsp_state *v = P(vorbis_dsp_state, vd);
    if (vals > 0) {
        float **buffer = vorbis_analysis_buffer(v, vals);
        for (int i = 0; i < v->vi->channels; i++) {
            jfloatArray channel = (*env)->GetObjectArrayElement(env, pcm, i);
            (*env)->GetFloatArrayRegion(env, channel, 0, vals, buffer[i]);
        }
    }
    vorbis_analysis_wrote(v, vals);
}

JNIEXPORT jboolean F(flushpacket)(JNIEnv *env, jclass c, jlong vd, jobject to) {
    ogg_packet op;
    if (vorbis_bitrate_flushpacket(P(vorbis_dsp_state, vd), &op) != 1) return JNI_FALSE;
    packet(env, to, &op);
    return JNI_TRUE;
}

JNIEXPORT jlong F(blockInit)(JNIEnv *env, jclass c, jlong vd) {
    vorbis_block *vb = malloc(sizeof(vorbis_block));
    vorbis_block_init(P(vorbis_dsp_state, vd), vb);
    return H(vb);
}

JNIEXPORT jboolean F(blockout)(JNIEnv *env, jclass c, jlong vd, jlong vb) {
    return vorbis_analysis_blockout(P(vorbis_dsp_state, vd), P(vorbis_block, vb)) == 1;
}

JNIEXPORT jint F(analysis)(JNIEnv *env, jclass c, jlong vb) {
    return vorbis_analysis(P(vorbis_block, vb), NULL);
}

JNIEXPORT jint F(addblock)(JNIEnv *env, jclass c, jlong vb) {
    return vorbis_bitrate_addblock(P(vorbis_block, vb));
}
