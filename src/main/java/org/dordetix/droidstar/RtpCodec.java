/*
 * Builds and parses RTP packets and converts between media frames and RTP payloads for H.264 video
 * and AMR-WB audio. On the send side, splitAnnexB cuts an encoder buffer into NAL units,
 * packetizeNal sizes each one for MAX_PAYLOAD, and packet wraps the result in a header;
 * amrwbPayload prepares one speech frame. On the receive side, payloadOffset and payloadEnd bound
 * the payload, H264Depacketizer reassembles access units across packets, and amrwbFrames splits
 * audio payloads back into frames in the layout amrwbPayload accepts. Only the depacketizer keeps
 * state across packets, so each incoming stream needs its own instance.
 */
package org.dordetix.droidstar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * RTP / RFC 6184 (H.264) / RFC 4867 (AMR-WB) helpers.
 * No Android dependencies.
 */
public final class RtpCodec {

    public static final int PT_VIDEO = 98;   // dynamic, H.264
    public static final int PT_AUDIO = 109;  // dynamic, AMR-WB
    /**
     * This is the ceiling for one H.264 payload; larger NALs are split into FU-A fragments no
     * bigger than this.
     */
    public static final int MAX_PAYLOAD = 1200;

    private RtpCodec() {}

    /* ------------------------------ packet IO ------------------------------ */

    public static byte[] packet(int pt, boolean marker, int seq, long ts, int ssrc,
                                byte[] ext, byte[] data, int off, int len) {
        // The header is 12 bytes with no CSRCs; an extension adds a 4-byte profile/length word
        // plus its data.
        byte[] p = new byte[12 + (ext == null ? 0 : 4 + ext.length) + len];
        // 0x80 is version 2 with no padding or CSRCs; 0x90 also sets the extension bit.
        p[0] = (byte) (ext == null ? 0x80 : 0x90);
        p[1] = (byte) ((marker ? 0x80 : 0x00) | (pt & 0x7f));
        // The shifts keep only the low 16 bits of seq and the low 32 of ts, so running counters
        // wrap as RTP expects.
        p[2] = (byte) (seq >> 8); p[3] = (byte) seq;
        p[4] = (byte) (ts >> 24); p[5] = (byte) (ts >> 16); p[6] = (byte) (ts >> 8); p[7] = (byte) ts;
        p[8] = (byte) (ssrc >> 24); p[9] = (byte) (ssrc >> 16); p[10] = (byte) (ssrc >> 8); p[11] = (byte) ssrc;
        int o = 12;
        if (ext != null) {
            p[12] = (byte) 0xc4; p[13] = (byte) 0xd7;
            int words = ext.length / 4;
            // The length counts 32-bit words, so an 8-byte ext is written as 2; payloadOffset
            // skips exactly words*4 bytes, so ext needs a length that is a multiple of 4.
            p[14] = (byte) (words >> 8); p[15] = (byte) words;
            System.arraycopy(ext, 0, p, 16, ext.length);
            o = 16 + ext.length;
        }
        System.arraycopy(data, off, p, o, len);
        return p;
    }

    /** Byte offset where the payload starts, or -1 if malformed. */
    public static int payloadOffset(byte[] pkt, int len) {
        // Packets under 12 bytes or not version 2 are rejected, then CSRCs (CC*4 bytes) and any
        // extension (4 plus length*4 bytes) are skipped. Example: CC=1 with extension length 2
        // gives 12+4+4+8 = 28. An offset running into the padding gives -1.
        if (len < 12 || (pkt[0] & 0xc0) != 0x80) return -1;
        int off = 12 + (pkt[0] & 0x0f) * 4;
        if ((pkt[0] & 0x10) != 0) {           // header extension
            if (len < off + 4) return -1;
            off += 4 + (((pkt[off + 2] & 0xff) << 8 | (pkt[off + 3] & 0xff)) * 4);
        }
        int pad = (pkt[0] & 0x20) != 0 ? (pkt[len - 1] & 0xff) : 0;
        return off > len - pad ? -1 : off;
    }

    public static int payloadEnd(byte[] pkt, int len) {
        // There are no checks here; call it only after payloadOffset accepted the packet.
        return (pkt[0] & 0x20) != 0 ? len - (pkt[len - 1] & 0xff) : len;
    }

    public static int seq(byte[] p) { return ((p[2] & 0xff) << 8) | (p[3] & 0xff); }
    /**
     * The value is built as a long, so a timestamp with the top bit set stays positive.
     */
    public static long ts(byte[] p) {
        return ((long) (p[4] & 0xff) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff);
    }
    public static int ssrc(byte[] p) {
        return ((p[8] & 0xff) << 24) | ((p[9] & 0xff) << 16) | ((p[10] & 0xff) << 8) | (p[11] & 0xff);
    }
    public static int pt(byte[] p) { return p[1] & 0x7f; }
    public static boolean marker(byte[] p) { return (p[1] & 0x80) != 0; }

    /**
     * NAT probe: a small RTP packet (payload type 127) carrying the 'NAT\0'
     * magic followed by a descriptor string, no media.
     */
    public static byte[] natProbe(int ssrc, String desc) {
        byte[] d = desc.getBytes();
        // The extra byte stays zero and terminates the descriptor.
        byte[] pl = new byte[4 + d.length + 1];
        pl[0] = 'N'; pl[1] = 'A'; pl[2] = 'T'; pl[3] = 0;
        System.arraycopy(d, 0, pl, 4, d.length);
        return packet(127, false, 0, 0, ssrc, null, pl, 0, pl.length);
    }

    /* ----------------------------- H.264 side ------------------------------ */

    /** Split an Annex-B buffer into NAL units (start codes stripped). */
    public static List<byte[]> splitAnnexB(byte[] b, int off, int len) {
        List<byte[]> out = new ArrayList<>();
        int end = off + len, i = off, nal = -1;
        while (i + 3 <= end) {
            // Both 00 00 01 and 00 00 00 01 are matched. A NAL runs from after one start code to
            // the next, with trailing zeros trimmed so the leading zero of a 4-byte code does not
            // end up in the previous NAL.
            if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] == 1 || (i + 4 <= end && b[i + 2] == 0 && b[i + 3] == 1))) {
                int sc = b[i + 2] == 1 ? 3 : 4;
                if (nal >= 0) out.add(trimmed(b, nal, i));
                nal = i + sc;
                i += sc;
            } else {
                i++;
            }
        }
        // The last NAL runs to the buffer end. A buffer with no start code is returned whole as
        // one NAL, and one ending on a start code adds nothing.
        if (nal >= 0 && nal < end) out.add(trimmed(b, nal, end));
        else if (nal < 0 && len > 0) out.add(Arrays.copyOfRange(b, off, end));
        return out;
    }

    private static byte[] trimmed(byte[] b, int s, int e) {
        while (e > s && b[e - 1] == 0) e--;   // drop trailing zero bytes
        return Arrays.copyOfRange(b, s, e);
    }

    /** Packetize one NAL into ≤MAX_PAYLOAD pieces (single NAL or FU-A). */
    public static List<byte[]> packetizeNal(byte[] nal) {
        List<byte[]> out = new ArrayList<>();
        // A small NAL is added unchanged as a single-NAL payload, so the list then holds the
        // caller's own array.
        if (nal.length <= MAX_PAYLOAD) { out.add(nal); return out; }
        // The FU indicator keeps F and NRI from the NAL header with type 28, and the FU header
        // carries the original type. The header byte itself is not copied, since off starts at 1.
        byte fuInd = (byte) ((nal[0] & 0xe0) | 28);
        byte fuh = (byte) (nal[0] & 0x1f);
        int off = 1;
        while (off < nal.length) {
            // Each fragment carries up to 1198 bytes: a 3000-byte NAL becomes 1198 + 1198 + 603,
            // giving payloads of 1200, 1200 and 605 bytes.
            int n = Math.min(MAX_PAYLOAD - 2, nal.length - off);
            byte[] pkt = new byte[n + 2];
            pkt[0] = fuInd;
            // The S bit (0x80) marks the first fragment and the E bit (0x40) the one reaching the
            // end.
            pkt[1] = (byte) ((off == 1 ? 0x80 : 0) | (off + n == nal.length ? 0x40 : 0) | fuh);
            System.arraycopy(nal, off, pkt, 2, n);
            out.add(pkt);
            off += n;
        }
        return out;
    }

    /**
     * Reassembles the packets of one stream into Annex-B access units with 4-byte start codes,
     * holding output back until an IDR arrives and again after loss inside a fragmented NAL.
     * Because needKey starts true, nothing is returned before the first IDR picture.
     */
    public static final class H264Depacketizer {
        private final ByteArrayOutputStream au = new ByteArrayOutputStream();
        private ByteArrayOutputStream fu = null;
        private long curTs = -1;
        private int lastSeq = -1;
        /**
         * When set, fragments were lost, and the AU in progress is dropped at the next flush.
         */
        private boolean broken = false;
        public boolean needKey = true;
        public boolean auHasIdr = false;
        private boolean auHasSlice = false;   // AU carries picture data, not SPS/PPS only
        private byte[] params = null;         // SPS+PPS(+SEI) pending for the next AU

        /** Feed one RTP packet; returns a complete Annex-B access unit when the
         *  frame is finished (marker bit or timestamp change). */
        public byte[] feed(byte[] p, int len, boolean[] keyOut) {
            // If keyOut is non-null, index 0 receives whether the returned AU holds an IDR.
            int off = payloadOffset(p, len);
            if (off < 0) return null;
            int end = payloadEnd(p, len);
            int s = seq(p);
            long t = ts(p);
            byte[] out = null;
            // Only a sequence gap while an FU-A is open counts as loss: the partial NAL is
            // discarded and the AU marked broken. Masking with 0xffff lets 65535 be followed by 0.
            // This comes first, so a lost end fragment breaks the AU that it belonged to.
            if (lastSeq >= 0 && ((lastSeq + 1) & 0xffff) != s && fu != null) { fu = null; broken = true; }
            // A new timestamp closes the previous AU before this packet is added, which also
            // covers a lost marker packet.
            if (curTs >= 0 && t != curTs) out = flush(keyOut);     // timestamp change = new AU
            lastSeq = s;
            curTs = t;
            // An empty payload still updates seq/ts tracking and can close an AU through the
            // timestamp check.
            if (end <= off) return out;
            int type = p[off] & 0x1f;
            if (type >= 1 && type <= 23) {
                nal(p, off, end - off);
            } else if (type == 24) {                               // STAP-A
                // In a STAP-A, after the one-byte header, each NAL is a 16-bit big-endian size
                // followed by its bytes; a truncated entry stops the loop.
                int i = off + 1;
                while (i + 2 <= end) {
                    int l = (p[i] & 0xff) << 8 | (p[i + 1] & 0xff);
                    i += 2;
                    if (i + l > end) break;
                    nal(p, i, l);
                    i += l;
                }
            } else if (type == 28) {                               // FU-A
                int l = end - off;
                if (l >= 2) {
                    int fh = p[off + 1] & 0xff;
                    if ((fh & 0x80) != 0) {                        // start
                        fu = new ByteArrayOutputStream();
                        // The original NAL header is rebuilt from the indicator's F/NRI bits and
                        // the FU header's type.
                        fu.write((p[off] & 0xe0) | (fh & 0x1f));
                    }
                    // Fragments arriving without a preceding start are ignored, including the rest
                    // of a NAL after a gap.
                    if (fu != null) {
                        fu.write(p, off + 2, l - 2);
                        if ((fh & 0x40) != 0) {                    // end -> emit NAL
                            byte[] nal = fu.toByteArray();
                            fu = null;
                            nal(nal, 0, nal.length);
                        }
                    }
                }
            }
            // When the timestamp change already returned an AU, this one stays open and the next
            // packet's new timestamp returns it.
            if (marker(p) && out == null) {
                out = flush(keyOut);
                // curTs is cleared so the next packet, usually with a new timestamp, starts an AU
                // without another flush.
                curTs = -1;
            }
            return out;
        }

        private void nal(byte[] p, int off, int len) {
            if (len <= 0) return;
            int type = p[off] & 0x1f;
            if (type == 5) auHasIdr = true;
            // Types 1–5 are coded slices and 5 is IDR; other NALs such as SPS, PPS and SEI are
            // still written but do not mark the AU as a picture.
            if (type >= 1 && type <= 5) auHasSlice = true;     // any picture slice
            au.write(0); au.write(0); au.write(0); au.write(1);
            au.write(p, off, len);
        }

        private byte[] flush(boolean[] keyOut) {
            // An empty AU that was broken also forces needKey, and clears broken.
            if (au.size() == 0) { needKey |= broken; broken = false; return null; }
            boolean idr = auHasIdr, pic = auHasSlice;
            byte[] out = au.toByteArray();
            au.reset();
            auHasIdr = false;
            auHasSlice = false;
            if (!pic) {                        // SPS/PPS/SEI only: hold them and
                /* glue onto the next picture AU instead of decoding alone */
                params = params != null ? concat(params, out) : out;
                return null;
            }
            if (params != null) {              // held params -> prepend to
                out = concat(params, out);     // this picture AU
                params = null;
            }
            // A broken AU is dropped and forces needKey, so output waits for the next IDR; any
            // held parameters were already prepended and are lost with it.
            boolean wasBroken = broken;
            broken = false;
            if (wasBroken) { needKey = true; return null; }
            if (idr) needKey = false;
            if (needKey) return null;
            if (keyOut != null) keyOut[0] = idr;
            return out;
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /* ---------------------------- AMR-WB side ------------------------------ */

    /** AMR-WB frame-type -> frame bytes (frame types 0..9). */
    public static final int[] WB_BYTES = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5};

    /** One raw AMR-WB speech frame -> RFC 4867 octet-aligned payload. */
    public static byte[] amrwbPayload(byte[] f, int off, int len) {
        // The output is a CMR byte followed by the frame as given, whose first byte must be the
        // ToC-style header that amrwbFrames produces.
        byte[] p = new byte[1 + len];
        p[0] = (byte) 0xf0;                    // CMR=15
        System.arraycopy(f, off, p, 1, len);
        // Mask 0x7c keeps FT (bits 6..3) and Q (bit 2) and clears F, so the payload holds a single
        // frame.
        p[1] &= 0x7c;                          // ToC: F=0, keep FT and Q bits
        return p;
    }

    /** Demux an octet-aligned AMR-WB payload back into raw speech frames. */
    public static List<byte[]> amrwbFrames(byte[] p, int off, int end) {
        List<byte[]> out = new ArrayList<>();
        if (end - off < 2) return out;
        int i = off + 1;                       // skip CMR
        List<Integer> toc = new ArrayList<>();
        // ToC entries continue while F (0x80) is set; the first entry with F clear is the last
        // one.
        while (i < end) {
            int t = p[i++] & 0xff;
            toc.add(t);
            if ((t & 0x80) == 0) break;
        }
        for (int t : toc) {
            int ft = (t >> 3) & 0x0f;          // frame type
            // A frame type outside the table gives zero speech bytes, leaving only the header
            // byte. FT 2, for example, yields 32 bytes and a 33-byte frame.
            int n = ft < WB_BYTES.length ? WB_BYTES[ft] : 0;
            // A frame that would overrun the payload ends parsing, and the frames before it are
            // still returned.
            if (i + n > end) break;
            byte[] f = new byte[1 + n];
            // Each frame starts with its ToC entry minus F, the layout amrwbPayload takes back.
            f[0] = (byte) (t & 0x7c);
            System.arraycopy(p, i, f, 1, n);
            out.add(f);
            i += n;
        }
        return out;
    }
}
