package org.xiph.libvorbis;

import org.xiph.libogg.ogg_packet;

/** Stand-in (stubs/xiph): libvorbis's analysis state, held by the native side. */
public class vorbis_dsp_state {
    long handle;
    int channels;
    float[][] buffer;
    /** Where the caller's samples go in the arrays vorbis_analysis_buffer returns: they are new each time, so 0. */
    public int pcm_current = 0;

    /**
     * Gives true on success, whereas libvorbis's vorbis_analysis_init returns 0 on success.
     */
    public boolean vorbis_analysis_init(vorbis_info info) {
        channels = info.channels;
        handle = vorbisenc.analysisInit(info.handle);
        return handle != 0;
    }

    /**
     * Also true on success, whereas libvorbis returns 0.
     */
    public boolean vorbis_analysis_headerout(vorbis_comment comment, ogg_packet header, ogg_packet comm, ogg_packet code) {
        return vorbisenc.headerout(handle, comment.handle, header, comm, code) == 0;
    }

    /** Room for vals samples of each channel, handed on by vorbis_analysis_wrote. */
    public float[][] vorbis_analysis_buffer(int vals) {
        return buffer = new float[channels][vals];
    }

    public void vorbis_analysis_wrote(int vals) {
        vorbisenc.wrote(handle, buffer, vals);
    }

    public boolean vorbis_bitrate_flushpacket(ogg_packet packet) {
        return vorbisenc.flushpacket(handle, packet);
    }
}
