package org.xiph.libogg;

/** Stand-in (stubs/xiph) for libogg's packet as quarivia.OggVorbisEncoder calls it: com.jcraft.jogg's. */
public class ogg_packet extends com.jcraft.jogg.Packet {
}
