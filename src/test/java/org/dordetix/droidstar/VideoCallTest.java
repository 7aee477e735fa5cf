package org.dordetix.droidstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final InetAddress lo = InetAddress.getLoopbackAddress();
    private DatagramSocket[] relay;   // audio RTP, audio RTCP, video RTP, video RTCP

    @After
    public void hangUp() {
        VideoCall.end();
        if (relay != null) for (DatagramSocket s : relay) s.close();
    }

    /** Two loopback pairs (p, p+1) standing for the relay's audio and video ports. */
    private DatagramSocket[] relay() throws Exception {
        DatagramSocket[] r = new DatagramSocket[4];
        for (int i = 0; i < 4; i += 2) {
            while (r[i] == null) {
                DatagramSocket s = new DatagramSocket(new InetSocketAddress(lo, 0));
                try {
                    r[i + 1] = new DatagramSocket(new InetSocketAddress(lo, s.getLocalPort() + 1));
                    r[i] = s;
                } catch (Exception taken) { s.close(); }
            }
            r[i].setSoTimeout(3000);
            r[i + 1].setSoTimeout(3000);
        }
        return r;
    }

    /** Next packet on s with payload type pt, skipping others; null when none comes in time. */
    private static byte[] next(DatagramSocket s, int pt, long ms) throws Exception {
        long until = System.currentTimeMillis() + ms;
        byte[] b = new byte[2048];
        while (System.currentTimeMillis() < until) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            try { s.receive(p); } catch (SocketTimeoutException e) { return null; }
            if (pt < 0 || RtpCodec.pt(b) == pt) return Arrays.copyOf(b, p.getLength());
        }
        return null;
    }

    @Test
    public void callCarriesAudioAsksForVideoKeyAndRestoresAudio() throws Exception {
        // A microphone that delivers 20 ms blocks in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] a, int off, int len, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                return len;
            }
        });
        // The device's AMR-WB encoder: 20 ms of PCM in, one 23.05 kbit/s frame (FT 7) out.
        ShadowMediaCodec.addEncoder("audio/amr-wb", new ShadowMediaCodec.CodecConfig(640, 59,
                (in, out) -> {
                    in.position(in.limit());
                    out.put((byte) 0x3c).put(new byte[RtpCodec.WB_BYTES[7]]);
                }));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(false);

        int[] local = VideoCall.prepare();
        assertNotNull(local);
        assertEquals(0, local[0] % 2);
        assertEquals(0, local[1] % 2);
        relay = relay();
        int rvSsrc = 0x0badcafe;
        assertTrue(VideoCall.begin(app, "127.0.0.1", relay[0].getLocalPort(),
                relay[2].getLocalPort(), 0x1234, rvSsrc, "K1ABC", 352, 288, 20));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        // NAT probes reach all four relay ports, each leg under its own SSRC.
        for (int i = 0; i < 4; i++) {
            byte[] probe = next(relay[i], 127, 3000);
            assertNotNull("probe on relay port " + i, probe);
            assertEquals(i < 2 ? local[2] : local[3], RtpCodec.ssrc(probe));
            assertEquals("NAT\0K1ABC\0", new String(probe, 12, probe.length - 12));
        }

        // Audio flows once sending is on, and stops while muted.
        VideoCall.send(true, false);
        byte[] audio = next(relay[0], RtpCodec.PT_AUDIO, 3000);
        assertNotNull(audio);
        assertEquals(local[2], RtpCodec.ssrc(audio));
        int off = RtpCodec.payloadOffset(audio, audio.length);
        byte[] frame = RtpCodec.amrwbFrames(audio, off, audio.length).get(0);
        assertEquals(7, (frame[0] >> 3) & 0xf);
        assertEquals(1 + RtpCodec.WB_BYTES[7], frame.length);
        VideoCall.mute(true);
        Thread.sleep(100);
        relay[0].setSoTimeout(400);
        while (next(relay[0], RtpCodec.PT_AUDIO, 400) != null) { }
        assertEquals(null, next(relay[0], RtpCodec.PT_AUDIO, 400));

        // Video without a key frame: the timer asks the sender with PLI + FIR.
        byte[] slice = RtpCodec.packet(RtpCodec.PT_VIDEO, true, 1, 90, rvSsrc, null,
                new byte[] {0x41, 1}, 0, 2);
        relay[2].send(new DatagramPacket(slice, slice.length, lo, local[1]));
        byte[] ask = next(relay[3], -1, 3000);
        while (ask != null && RtpCodec.pt(ask) == 127) ask = next(relay[3], -1, 3000);
        assertNotNull(ask);
        assertEquals(32, ask.length);
        assertEquals(0x81, ask[0] & 0xff);
        assertEquals(206, ask[1] & 0xff);
        assertEquals(rvSsrc, java.nio.ByteBuffer.wrap(ask, 8, 4).getInt());
        assertEquals(0x84, ask[12] & 0xff);

        VideoCall.end();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        // The call's ports are free again.
        new DatagramSocket(new InetSocketAddress(local[0])).close();
        new DatagramSocket(new InetSocketAddress(local[1] + 1)).close();
    }
}
