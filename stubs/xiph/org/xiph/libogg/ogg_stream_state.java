package org.xiph.libogg;

import com.jcraft.jogg.Page;
import java.util.Arrays;

/** Stand-in (stubs/xiph) for libogg's stream as quarivia.OggVorbisEncoder calls it: com.jcraft.jogg frames the pages. */
public class ogg_stream_state extends com.jcraft.jogg.StreamState {

    public ogg_stream_state(int serialno) {
        init(serialno);
    }

    public int ogg_stream_packetin(ogg_packet packet) {
        return packetin(packet);
    }

    /** A page when one is full. */
    public boolean ogg_stream_pageout(ogg_page page) {
        Page p = new Page();
        return copy(pageout(p), p, page);
    }

    /** A page of what is there, full or not. */
    public boolean ogg_stream_flush(ogg_page page) {
        Page p = new Page();
        return copy(flush(p), p, page);
    }

    /**
     * The page gets fresh copies of its header and body here, whereas libogg's page points into
     * the stream's own buffers, valid only until the next stream call.
     */
    static boolean copy(int made, Page p, ogg_page page) {
        if (made == 0) return false;
        page.header = Arrays.copyOfRange(p.header_base, p.header, p.header + p.header_len);
        page.header_len = p.header_len;
        page.body = Arrays.copyOfRange(p.body_base, p.body, p.body + p.body_len);
        page.body_len = p.body_len;
        page.eos = p.eos();
        return true;
    }
}
