/*
 * Plain JUnit tests of RtpCodec. They cover building and parsing RTP headers, the NAT probe
 * layout, splitting Annex B streams, FU-A fragmenting and reassembly of H.264, and how the
 * depacketizer recovers from loss through needKey. They also check AMR-WB payload framing both
 * ways.
 */
package org.dordetix.droidstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class RtpCodecTest {

    private static byte[] pkt(int seq, long ts, boolean marker, byte[] payload) {
        // Fixed SSRC 7, no extra header data, and the whole payload array.
        return RtpCodec.packet(RtpCodec.PT_VIDEO, marker, seq, ts, 7, null, payload, 0, payload.length);
    }

    @Test
    public void packetHeaderRoundTrips() {
        byte[] data = {1, 2, 3};
        // Sequence 0x1ffff keeps only its low 16 bits, so it reads back as 0xffff. The four-byte
        // argument pushes the payload to offset 20, past the 12-byte fixed header.
        byte[] p = RtpCodec.packet(109, true, 0x1ffff, 0xfedcba98L, 0x12345678,
                new byte[] {9, 9, 9, 9}, data, 0, 3);
        assertEquals(109, RtpCodec.pt(p));
        assertTrue(RtpCodec.marker(p));
        assertEquals(0xffff, RtpCodec.seq(p));
        assertEquals(0xfedcba98L, RtpCodec.ts(p));
        assertEquals(0x12345678, RtpCodec.ssrc(p));
        assertEquals(20, RtpCodec.payloadOffset(p, p.length));
        assertEquals(p.length, RtpCodec.payloadEnd(p, p.length));

        // Padding is left out of the payload; short or non-v2 packets are refused.
        byte[] padded = pkt(1, 1, false, new byte[] {5, 0, 2});
        // Setting the padding bit turns the last payload byte into a padding count: payload {5, 0,
        // 2} ends in 2, so its last two bytes are excluded.
        padded[0] |= 0x20;
        assertEquals(padded.length - 2, RtpCodec.payloadEnd(padded, padded.length));
        // Eleven bytes is shorter than the 12-byte fixed header, so no payload offset exists.
        assertEquals(-1, RtpCodec.payloadOffset(padded, 11));
        // 0x40 puts version 1 in the top two bits, which is refused.
        padded[0] = 0x40;
        assertEquals(-1, RtpCodec.payloadOffset(padded, padded.length));
    }

    @Test
    public void natProbeCarriesMagicAndDescriptor() {
        byte[] p = RtpCodec.natProbe(3, "K1ABC");
        assertEquals(127, RtpCodec.pt(p));
        assertEquals(3, RtpCodec.ssrc(p));
        // The payload is "NAT", a NUL, the descriptor, then a closing NUL, right after the 12-byte
        // header.
        assertEquals("NAT\0K1ABC\0", new String(p, 12, p.length - 12));
    }

    @Test
    public void splitAnnexBHandlesBothStartCodes() {
        // The buffer mixes a four-byte start code with three-byte ones, and each NAL must come out
        // without its start code. A buffer with no start code at all is returned whole as one NAL.
        byte[] b = {0, 0, 0, 1, 0x67, 1, 0, 0, 1, 0x68, 2, 0, 0, 0, 1, 0x65, 3};
        List<byte[]> nals = RtpCodec.splitAnnexB(b, 0, b.length);
        assertEquals(3, nals.size());
        assertArrayEquals(new byte[] {0x67, 1}, nals.get(0));
        assertArrayEquals(new byte[] {0x68, 2}, nals.get(1));
        assertArrayEquals(new byte[] {0x65, 3}, nals.get(2));
        assertArrayEquals(new byte[] {0x41, 5}, RtpCodec.splitAnnexB(new byte[] {0x41, 5}, 0, 2).get(0));
    }

    @Test
    public void fuAFragmentsReassembleWhole() {
        byte[] idr = new byte[3000];
        idr[0] = 0x65;
        for (int i = 1; i < idr.length; i++) idr[i] = (byte) i;
        List<byte[]> frags = RtpCodec.packetizeNal(idr);
        assertEquals(3, frags.size());
        // A 3000-byte NAL needs three fragments to keep each within MAX_PAYLOAD.
        for (byte[] f : frags) assertTrue(f.length <= RtpCodec.MAX_PAYLOAD);

        RtpCodec.H264Depacketizer d = new RtpCodec.H264Depacketizer();
        boolean[] key = new boolean[1];
        // The length 14 is the 12-byte header plus two payload bytes. Without a marker this NAL is
        // held for the access unit, so nothing comes out yet.
        assertNull(d.feed(pkt(10, 90, false, new byte[] {0x67, 1}), 14, key));
        byte[] au = null;
        for (int i = 0; i < 3; i++) {
            byte[] p = pkt(11 + i, 90, i == 2, frags.get(i));
            au = d.feed(p, p.length, key);
        }
        byte[] sc = {0, 0, 0, 1};
        // The expected access unit is each NAL prefixed with a four-byte start code, in arrival
        // order, with the fragments merged back into the whole 0x65 NAL.
        byte[] want = RtpCodec.concat(RtpCodec.concat(sc, new byte[] {0x67, 1}),
                RtpCodec.concat(sc, idr));
        assertArrayEquals(want, au);
        // The IDR inside the unit sets the key flag and leaves needKey clear.
        assertTrue(key[0]);
        assertFalse(d.needKey);
    }

    @Test
    public void lossInsideAFragmentWaitsForTheNextKeyFrame() {
        RtpCodec.H264Depacketizer d = new RtpCodec.H264Depacketizer();
        byte[] idr = pkt(10, 90, true, new byte[] {0x65, 1});
        assertNotNull(d.feed(idr, idr.length, null));
        assertFalse(d.needKey);
        // The middle fragment of a one-NAL P frame is lost.
        byte[] p = new byte[2600];
        p[0] = 0x41;
        List<byte[]> frags = RtpCodec.packetizeNal(p);
        assertEquals(3, frags.size());
        byte[] p0 = pkt(11, 180, false, frags.get(0));
        byte[] p2 = pkt(13, 180, true, frags.get(2));
        assertNull(d.feed(p0, p0.length, null));
        // Sequence 12 is missing, so the end fragment cannot complete the NAL: nothing comes out,
        // and needKey is set.
        assertNull(d.feed(p2, p2.length, null));
        assertTrue(d.needKey);
        // The next P slice is held back until an IDR comes.
        byte[] slice = pkt(14, 270, true, new byte[] {0x41, 1});
        assertNull(d.feed(slice, slice.length, null));
        // A lost end fragment drops its own AU, not the IDR that follows it.
        byte[] s15 = pkt(15, 360, true, new byte[] {0x65, 1});
        byte[] s16 = pkt(16, 450, false, new byte[] {0x41, 1});
        byte[] s17 = pkt(17, 450, false, frags.get(0));
        assertNotNull(d.feed(s15, s15.length, null));
        assertNull(d.feed(s16, s16.length, null));
        // Sequences 16 and 17 open the unit at timestamp 450, but its end never arrives (18 and 19
        // are lost).
        assertNull(d.feed(s17, s17.length, null));
        boolean[] key = new boolean[1];
        byte[] s20 = pkt(20, 540, true, new byte[] {0x65, 2});
        // The jump to 20 drops the unfinished timestamp-450 unit, and the new marked IDR comes out
        // alone with the key flag set.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 2}, d.feed(s20, s20.length, key));
        assertTrue(key[0]);
        // With a marker packet lost, both AUs still come out, each with its own key flag.
        byte[] s21 = pkt(21, 630, false, new byte[] {0x65, 3});
        byte[] s23 = pkt(23, 720, true, new byte[] {0x41, 4});
        byte[] s24 = pkt(24, 810, true, new byte[] {0x41, 5});
        assertNull(d.feed(s21, s21.length, key));
        // Sequence 22, the marker for timestamp 630, is lost; the new timestamp in 23 closes that
        // unit, and it comes out flagged as key.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 3}, d.feed(s23, s23.length, key));
        assertTrue(key[0]);
        // The timestamp-720 unit comes out on the next packet, flagged as non-key because it holds
        // only a 0x41 slice.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x41, 4}, d.feed(s24, s24.length, key));
        assertFalse(key[0]);
    }

    @Test
    public void amrwbPayloadAndFramesRoundTrip() {
        byte[] frame = new byte[1 + RtpCodec.WB_BYTES[2]];
        // WB_BYTES[2] gives the body size for frame type 2, so the frame is one header byte plus
        // exactly that many bytes.
        frame[0] = (byte) (0x80 | (2 << 3) | 0x04);   // F set, FT 2, Q
        for (int i = 1; i < frame.length; i++) frame[i] = (byte) i;
        byte[] p = RtpCodec.amrwbPayload(frame, 0, frame.length);
        assertEquals((byte) 0xf0, p[0]);
        List<byte[]> back = RtpCodec.amrwbFrames(p, 0, p.length);
        assertEquals(1, back.size());
        // Decoded frames come back with the F bit cleared: 0x94 masked with 0x7c gives 0x14,
        // keeping the frame type and Q bit.
        frame[0] &= 0x7c;
        assertArrayEquals(frame, back.get(0));
        // A frame running past the payload end is dropped.
        assertTrue(RtpCodec.amrwbFrames(p, 0, p.length - 1).isEmpty());
    }
}
