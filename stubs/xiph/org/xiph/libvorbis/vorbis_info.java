package org.xiph.libvorbis;

/** Stand-in (stubs/xiph): libvorbis's vorbis_info, held by the native side. */
public class vorbis_info {
    /**
     * Allocated here; libvorbis needs vorbis_info_init.
     */
    final long handle = vorbisenc.info();
    int channels;
}
