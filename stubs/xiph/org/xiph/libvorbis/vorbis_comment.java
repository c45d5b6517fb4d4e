package org.xiph.libvorbis;

/** Stand-in (stubs/xiph): libvorbis's vorbis_comment, held by the native side. */
public class vorbis_comment {
    /**
     * Allocated at construction here; libvorbis needs vorbis_comment_init first.
     */
    final long handle = vorbisenc.comment();

    public void vorbis_comment_add_tag(String tag, String contents) {
        vorbisenc.addTag(handle, tag, contents);
    }
}
