/*
 * Turns a raw file of 4-byte stereo frames (two signed 16-bit little-endian samples each) into an
 * Ogg Vorbis file, using the Java port of libogg and libvorbis. encodeFile builds the encoder
 * objects in a fixed order: VBR-configured info, then comment, DSP state, block and Ogg stream. It
 * writes the three header packets onto their own pages, then loops: read input, copy each frame
 * several times into the analysis buffer, drain blocks into packets, drain packets into pages,
 * write pages. All encoder objects and the read buffer live in static fields, so each call
 * replaces the state left by the previous one.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

import org.xiph.libogg.ogg_packet;
import org.xiph.libogg.ogg_page;
import org.xiph.libogg.ogg_stream_state;
import org.xiph.libvorbis.vorbis_block;
import org.xiph.libvorbis.vorbis_comment;
import org.xiph.libvorbis.vorbis_dsp_state;
import org.xiph.libvorbis.vorbis_info;
import org.xiph.libvorbis.vorbisenc;

public class OggVorbisEncoder  {
       static vorbisenc encoder;
       static ogg_stream_state streamState;
       static ogg_page page;
       static ogg_packet packet;
       static vorbis_info info;

       static vorbis_comment comment;
       static vorbis_dsp_state dspState;
       static vorbis_block block;
       static int blockSize = 1024;
       /**
        * Each read fills at most the first blockSize*4 = 4096 bytes, which is 1024 frames of 4
        * bytes; the trailing 44 bytes are never filled by a read.
        */
       static byte[] buffer = new byte [blockSize*4+44];
       static int pendingBytes = 0;
       static int writtenBytes = 0;

       /**
        * Returns true once the end-of-stream page has been written and both files closed. Returns false
        * if encoder setup fails, an outer step throws or the loop ends before the end-of-stream page.
        * The step value is included in exception reports to show which stage failed.
        */
       public boolean encodeFile (String srcFile, String destFile)  {
               int step = 0;
               FileOutputStream destWriter = null;
               FileInputStream reader = null;
               try  {
                       int eos = 0;
                       step = 2;
                       info = new vorbis_info();
                       step = 3;
                       encoder = new vorbisenc();
                       step = 4;
                       // Configures two channels at 44100 Hz with VBR quality 0.1; on failure the
                       // method returns before any file is opened.
                       if (encoder.vorbis_encode_init_vbr(info,2,44100, .1f)==false)  {
                                ConfigStore.getLogger().logMessage(5, "WARNING,(oggvorbis) Failed to Initialize vorbisenc");
                                return false;
                       }
                       step = 5;
                       comment = new vorbis_comment();
                       comment.vorbis_comment_add_tag("ENCODER", "Vorbis Encoder");
                       step = 6;
                       dspState = new vorbis_dsp_state();
                       // The analysis state is initialised from the configured info, and the block
                       // on the next step is bound to this state, so this order cannot change.
                       if (dspState.vorbis_analysis_init(info)==false)  {
                                ConfigStore.getLogger().logMessage(5, "WARNING,(oggvorbis) Failed to Initialize vorbis_dsp_state");
                                return false;
                       }
                       step = 7;
                       block = new vorbis_block(dspState);
                       Random random = new Random();
                       // The stream serial number is random in 0..255.
                       streamState = new ogg_stream_state(random.nextInt(256));
                       step = 8;
                       ConfigStore.getLogger().logMessage(5, "EVENT,(oggvorbis) Writing header.");
                       ogg_packet header = new ogg_packet();
                       ogg_packet header_comm = new ogg_packet();
                       ogg_packet header_code = new ogg_packet();
                       step = 9;
                       // The identification, comment and codebook header packets must enter the
                       // stream in this order before any audio packet.
                       dspState.vorbis_analysis_headerout(comment, header,header_comm,header_code);
                       streamState.ogg_stream_packetin(header);
                       streamState.ogg_stream_packetin(header_comm);
                       streamState.ogg_stream_packetin(header_code);
                       step = 10;
                       page = new ogg_page();
                       packet = new ogg_packet();
                       step = 11;
                       destWriter = new FileOutputStream(destFile);
                       step = 12;
                       // ogg_stream_flush emits pages even when they are not full, so the headers
                       // end on their own pages and audio starts on a fresh page. eos is still 0
                       // here, so only a false flush result ends this loop.
                       while (eos == 0)  {
                               if (streamState.ogg_stream_flush(page) == false)
                                       break;
                               destWriter.write(page.header, 0, page.header_len);
                               destWriter.write(page.body, 0, page.body_len);
                       }
                       ConfigStore.getLogger().logMessage(5, "EVENT,(oggvorbis) Done.");
                       step = 13;
                       // The source is opened only after the headers are written; if opening
                       // fails, the outer catch closes the output, which then holds headers only.
                       reader = new FileInputStream(srcFile);
                       step = 14;
                       ConfigStore.getLogger().logMessage(5, "EVENT,(oggvorbis) Encoding.");

                       int recFileSize = 0;
                       int tries = 0;
                       int errCount = 0;
                       while (true)  {
                               try  {
                                       if (eos != 0)  {
                                               break;
                                       }
                                       tries++;
                                       // Caps the loop at 9,900,000 iterations; stopping here
                                       // leaves eos at 0, so the method returns false.
                                       if (tries > (30*330000))  {
                                               break;
                                       }
                                       // May return fewer than 4096 bytes; at end of file it
                                       // returns -1, not 0.
                                       int bytesRead = reader.read(buffer, 0, blockSize*4); // Read in samples
                                       int pageoutMisses = 0;
                                       // On -1, the else branch runs instead: -1/4 is 0 in integer
                                       // division, so the loop copies nothing and
                                       // vorbis_analysis_wrote(0) is called as well.
                                       if (bytesRead == 0) {
                                               dspState.vorbis_analysis_wrote(0);
                                       } else {
                                               // give pcm to vorbisengine.
                                               float[][] pcm = dspState.vorbis_analysis_buffer(blockSize*6);
                                               int index = 0;
                                               // Bytes 0-1 of a frame are the left sample and bytes
                                               // 2-3 the right. The high byte keeps its sign
                                               // through the shift, and the low byte is masked to
                                               // 0..255. For example, 0x00,0x80 gives -32768, which
                                               // is -1.0f, and 0xFF,0x7F gives 32767, about
                                               // 0.99997f. Each frame is written five times, plus a
                                               // sixth time when i is even, so two frames yield 11
                                               // samples.
                                               for (int i=0; i<bytesRead/4; i++)  {
                                                       pcm[0][dspState.pcm_current+index] = (((buffer[i*4+1]<<8)|(0x00ff&buffer[i*4]))/32768.0f);
                                                       pcm[1][dspState.pcm_current+index] = (((buffer[i*4+3]<<8)|(0x00ff&buffer[i*4+2]))/32768.0f);
                                                       index++;
                                                       pcm[0][dspState.pcm_current+index] = (((buffer[i*4+1]<<8)|(0x00ff&buffer[i*4]))/32768.0f);
                                                       pcm[1][dspState.pcm_current+index] = (((buffer[i*4+3]<<8)|(0x00ff&buffer[i*4+2]))/32768.0f);
                                                       index++;
                                                       pcm[0][dspState.pcm_current+index] = (((buffer[i*4+1]<<8)|(0x00ff&buffer[i*4]))/32768.0f);
                                                       pcm[1][dspState.pcm_current+index] = (((buffer[i*4+3]<<8)|(0x00ff&buffer[i*4+2]))/32768.0f);
                                                       index++;
                                                       pcm[0][dspState.pcm_current+index] = (((buffer[i*4+1]<<8)|(0x00ff&buffer[i*4]))/32768.0f);
                                                       pcm[1][dspState.pcm_current+index] = (((buffer[i*4+3]<<8)|(0x00ff&buffer[i*4+2]))/32768.0f);
                                                       index++;
                                                       pcm[0][dspState.pcm_current+index] = (((buffer[i*4+1]<<8)|(0x00ff&buffer[i*4]))/32768.0f);
                                                       pcm[1][dspState.pcm_current+index] = (((buffer[i*4+3]<<8)|(0x00ff&buffer[i*4+2]))/32768.0f);
                                                       index++;
                                                       // every second input frame yields one extra output sample
                                                       if (i % 2 == 0)  {
                                                               pcm[0][dspState.pcm_current+index] = (((buffer[i*4+1]<<8)|(0x00ff&buffer[i*4]))/32768.0f);
                                                               pcm[1][dspState.pcm_current+index] = (((buffer[i*4+3]<<8)|(0x00ff&buffer[i*4+2]))/32768.0f);
                                                               index++;
                                                       }
                                               }
                                               // Reports how many samples per channel were added. A
                                               // count of 0 marks the end of input, after which the
                                               // engine flushes what is left and the last packet
                                               // carries the end-of-stream flag.
                                               dspState.vorbis_analysis_wrote(index);
                                       }
                                       step = 15;
                                       // blockout returns true while enough samples are buffered
                                       // for a block. Each block is analysed, passed to the
                                       // bitrate manager, then drained packet by packet, so all
                                       // buffered output is written before the next read.
                                       while(block.vorbis_analysis_blockout(dspState))  {
                                               step = 151;
                                               block.vorbis_analysis(null);
                                               block.vorbis_bitrate_addblock();
                                               step = 152;
                                               while(dspState.vorbis_bitrate_flushpacket(packet))  {
                                                       step = 153;
                                                       streamState.ogg_stream_packetin(packet);
                                                       step = 154;
                                                       while (eos == 0)  {
                                                               step = 155;
                                                               // pageout returns a page only once enough data has
                                                               // gathered, so false just means more packets are
                                                               // needed.
                                                               if (streamState.ogg_stream_pageout(page)== false)  {
                                                                       pageoutMisses++;
                                                                       break;
                                                               }
                                                               step = 156;
                                                               destWriter.write(page.header, 0, page.header_len);
                                                               destWriter.write(page.body, 0, page.body_len);
                                                               // recFileSize counts body bytes only and is used
                                                               // just for the final log line.
                                                               recFileSize = recFileSize + page.body_len;
                                                               // Setting eos ends the page loop here and stops the
                                                               // read loop at the top of its next pass.
                                                               if (page.ogg_page_eos() > 0)  {
                                                                       eos = 1;
                                                               }
                                                       }
                                               }
                                               // After each block, an error count above 10 drops by
                                               // 10; for example, 15 becomes 5. The read loop
                                               // therefore stops only when errors pile up faster
                                               // than blocks complete and exceed 500.
                                               if (errCount > 10)  {
                                                       errCount = errCount - 10;
                                               }
                                       }
                               } catch(Throwable t2)  {
                                       // An exception ends only the current iteration. It is
                                       // logged with the step reached, and the next read follows.
                                       ConfigStore.getLogger().reportException(5, "oggvorbis inner "+ConfigStore.intToString(step), t2);
                                       errCount++;
                                       if (errCount > 500)  {
                                               break;
                                       }
                               }
                       } // while
                       step = 16;
                       // The loop also ends through the iteration cap or the error limit. In those
                       // cases the files are still closed normally, but eos is 0 and false is
                       // returned.
                       reader.close();
                       destWriter.close();
                       ConfigStore.getLogger().logMessage(5, "EVENT,(oggvorbis) Encoding Done "+ConfigStore.intToString(recFileSize));
                       return eos != 0;
               } catch (Throwable t)  {
                       ConfigStore.getLogger().reportException(5, "oggvorbis "+ConfigStore.intToString(step), t);
                       // Failures while closing on the error path are ignored, so the method still
                       // returns false.
                       try  { if (reader != null) reader.close(); if (destWriter != null) destWriter.close(); } catch (Throwable t3)  { }
               }
               return false;
       } // encodeFile
} // class
//End of file
