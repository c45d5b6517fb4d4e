package org.xiph.libvorbis;

import org.xiph.libogg.ogg_packet;

/** Stand-in (stubs/xiph): libvorbis's vorbis_block, held by the native side. */
public class vorbis_block {
    final long handle;

    public vorbis_block(vorbis_dsp_state dsp) {
        handle = vorbisenc.blockInit(dsp.handle);
    }

    public boolean vorbis_analysis_blockout(vorbis_dsp_state dsp) {
        return vorbisenc.blockout(dsp.handle, handle);
    }

    /** The packet is left to the bitrate manager (vorbis_bitrate_flushpacket), as a null packet asks. */
    public int vorbis_analysis(ogg_packet packet) {
        return vorbisenc.analysis(handle);
    }

    public int vorbis_bitrate_addblock() {
        return vorbisenc.addblock(handle);
    }
}
