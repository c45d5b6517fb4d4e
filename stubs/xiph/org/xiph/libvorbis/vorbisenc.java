package org.xiph.libvorbis;

import org.xiph.libogg.ogg_packet;

/**
 * Stand-in (stubs/xiph) for libvorbis's encoder classes as quarivia.OggVorbisEncoder calls them: their
 * natives, in stubs/xiph/vorbisenc.c (native "vorbisjni"), hand on to Debian's libvorbisenc.
 */
public class vorbisenc {
    static {
        System.loadLibrary("vorbisjni");
    }

    /**
     * Gives true on success, whereas libvorbis's vorbis_encode_init_vbr returns 0 on success; it
     * also records the channel count for vorbis_analysis_buffer.
     */
    public boolean vorbis_encode_init_vbr(vorbis_info info, int channels, int rate, float quality) {
        info.channels = channels;
        return initVbr(info.handle, channels, rate, quality) == 0;
    }

    static native long info();
    static native int initVbr(long info, int channels, int rate, float quality);
    static native long comment();
    static native void addTag(long comment, String tag, String contents);
    static native long analysisInit(long info);
    static native int headerout(long dsp, long comment, ogg_packet header, ogg_packet comm, ogg_packet code);
    /** Hands on the first vals samples of each channel; 0 ends the input. */
    static native void wrote(long dsp, float[][] pcm, int vals);
    static native boolean flushpacket(long dsp, ogg_packet packet);
    static native long blockInit(long dsp);
    static native boolean blockout(long dsp, long block);
    static native int analysis(long block);
    static native int addblock(long block);
}
