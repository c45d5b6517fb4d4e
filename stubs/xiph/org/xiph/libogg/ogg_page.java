package org.xiph.libogg;

/** Stand-in (stubs/xiph) for libogg's page as quarivia.OggVorbisEncoder calls it: a page com.jcraft.jogg made, copied out. */
public class ogg_page {
    public byte[] header, body;
    public int header_len, body_len;
    int eos;

    public int ogg_page_eos() {
        return eos;
    }
}
