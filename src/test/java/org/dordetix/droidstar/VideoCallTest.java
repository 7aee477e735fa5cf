/*
 * Runs the video call end to end on loopback under Robolectric, with fake microphone, camera and
 * codecs and four local sockets acting as the relay. Each test calls prepare() for the local ports
 * and SSRCs, binds the relay, then begin(); hangUp() always calls end() and closes the relay. The
 * tests read prepare()'s result as audio port, video port, audio SSRC, video SSRC, and its RTCP
 * ports as the RTP port plus one. The first test checks probes, audio, muting, key-frame requests
 * and the restored audio state; the second checks sent video, PLI handling and NACK
 * retransmission.
 */
package org.dordetix.droidstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final InetAddress lo = InetAddress.getLoopbackAddress();
    /**
     * Null until a test calls relay(), which is why hangUp() checks it before closing.
     */
    private DatagramSocket[] relay;   // audio RTP, audio RTCP, video RTP, video RTCP

    /** A microphone that delivers 20 ms blocks in real time. */
    @Before
    public void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] a, int off, int len, boolean blocking) {
                // The sleep paces reads like a real microphone; always returning len means reads
                // are never short, and an interrupt ends the read with 0 bytes.
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                return len;
            }
        });
    }

    @After
    public void hangUp() {
        // Runs even when a test fails midway, so a live call cannot leak into the next test.
        VideoCall.end();
        if (relay != null) for (DatagramSocket s : relay) s.close();
    }

    /** Two loopback pairs (p, p+1) standing for the relay's audio and video ports. */
    private DatagramSocket[] relay() throws Exception {
        DatagramSocket[] r = new DatagramSocket[4];
        for (int i = 0; i < 4; i += 2) {
            // Binds any free port p, then tries p+1; if p+1 is taken, p is released and the pair
            // is tried again. Nothing forces p to be even.
            while (r[i] == null) {
                DatagramSocket s = new DatagramSocket(new InetSocketAddress(lo, 0));
                try {
                    r[i + 1] = new DatagramSocket(new InetSocketAddress(lo, s.getLocalPort() + 1));
                    r[i] = s;
                } catch (Exception taken) { s.close(); }
            }
        }
        return r;
    }

    /** Next packet on s with payload type pt, skipping others; null when none comes in time. */
    private static byte[] next(DatagramSocket s, int pt, long ms) throws Exception {
        long until = System.currentTimeMillis() + ms;
        // One buffer serves every receive; only the received length is copied out.
        byte[] b = new byte[2048];
        while (System.currentTimeMillis() < until) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            // Clamped to at least 1 ms because a timeout of 0 would block forever.
            s.setSoTimeout((int) Math.max(1, until - System.currentTimeMillis()));
            try { s.receive(p); } catch (SocketTimeoutException e) { return null; }
            // A pt below 0 accepts any packet, including RTCP.
            if (pt < 0 || RtpCodec.pt(b) == pt) return Arrays.copyOf(b, p.getLength());
        }
        return null;
    }

    /**
     * True once port binds again within 3 s. A socket closed under a blocked receive() keeps its
     * port until that thread wakes, which end() does not wait for.
     */
    private static boolean freed(int port) throws Exception {
        for (long until = System.currentTimeMillis() + 3000; ; Thread.sleep(20)) {
            // Binds the wildcard address, so any socket still holding the port fails it; retries
            // every 20 ms.
            try { new DatagramSocket(new InetSocketAddress(port)).close(); return true; }
            catch (java.net.BindException busy) { if (System.currentTimeMillis() > until) return false; }
        }
    }

    @Test
    public void callCarriesAudioAsksForVideoKeyAndRestoresAudio() throws Exception {
        // The device's AMR-WB encoder: 20 ms of PCM in, one 23.05 kbit/s frame (FT 7) out.
        ShadowMediaCodec.addEncoder("audio/amr-wb", new ShadowMediaCodec.CodecConfig(640, 59,
                (in, out) -> {
                    in.position(in.limit());
                    // The ToC byte 0x3c has frame type (0x3c >> 3) & 0xf = 7, which the test reads
                    // back from the sent packet.
                    out.put((byte) 0x3c).put(new byte[RtpCodec.WB_BYTES[7]]);
                }));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Set to the opposite of what begin() should choose, so the asserts after begin() and
        // after end() show a change each time.
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(false);

        int[] local = VideoCall.prepare();
        assertNotNull(local);
        // RTP ports are expected even, leaving the odd port above each for RTCP.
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
            // The payload after the 12-byte RTP header is the text NAT, the callsign, and a zero
            // byte after each.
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
        // Packets already in flight when mute took effect are drained until 400 ms pass with none;
        // a further quiet 400 ms then shows sending has stopped.
        while (next(relay[0], RtpCodec.PT_AUDIO, 400) != null) { }
        assertNull(next(relay[0], RtpCodec.PT_AUDIO, 400));

        // Video without a key frame: the timer asks the sender with PLI + FIR.
        byte[] slice = RtpCodec.packet(RtpCodec.PT_VIDEO, true, 1, 90, rvSsrc, null,
                new byte[] {0x41, 1}, 0, 2);
        relay[2].send(new DatagramPacket(slice, slice.length, lo, local[1]));
        byte[] ask = next(relay[3], -1, 3000);
        while (ask != null && RtpCodec.pt(ask) == 127) ask = next(relay[3], -1, 3000);
        assertNotNull(ask);
        // 32 bytes is a 12-byte PLI followed by a FIR of 12 header bytes plus one 8-byte entry.
        assertEquals(32, ask.length);
        // 0x81 is RTCP version 2 with format 1; with packet type 206 that is a PLI.
        assertEquals(0x81, ask[0] & 0xff);
        assertEquals(206, ask[1] & 0xff);
        assertEquals(rvSsrc, ByteBuffer.wrap(ask, 8, 4).getInt());
        // The second packet in the compound has format 4, the FIR.
        assertEquals(0x84, ask[12] & 0xff);

        VideoCall.end();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        // The call's ports are free again.
        assertTrue(freed(local[0]));
        // RTCP socket of the video leg, checked like the audio RTP port.
        assertTrue(freed(local[1] + 1));
    }

    /** The camera's reader: each fire() hands the app one 64x48 YUV frame on its camera thread. */
    @Implements(ImageReader.class)
    public static class CameraFrames extends ShadowImageReader {
        /**
         * Volatile because the listener is set on the call's thread and fire is run from the test
         * thread.
         */
        static volatile Runnable fire;
        @RealObject private ImageReader reader;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler h) {
            // Posting to the given handler delivers each frame on the thread the app chose, as a
            // real reader would.
            fire = () -> h.post(() -> l.onImageAvailable(reader));
        }

        @Implementation
        protected Image acquireLatestImage() {
            return new Image() {
                // Luma is 64x48 and each chroma plane is half in both directions, as 4:2:0 needs;
                // pixel stride 1 makes the planes planar. Fresh zeroed buffers are built for every
                // image.
                private final Plane[] planes = {plane(64, 48), plane(32, 24), plane(32, 24)};
                @Override public int getFormat() { return ImageFormat.YUV_420_888; }
                @Override public int getWidth() { return 64; }
                @Override public int getHeight() { return 48; }
                @Override public long getTimestamp() { return System.nanoTime(); }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Plane[] getPlanes() { return planes; }
                // Nothing to free, so close() does nothing.
                @Override public void close() { }
            };
        }

        private static Image.Plane plane(int w, int h) {
            ByteBuffer b = ByteBuffer.allocate(w * h);
            return new Image.Plane() {
                @Override public int getRowStride() { return w; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return b; }
            };
        }
    }

    /** Counts the encoder's key-frame requests. */
    @Implements(MediaCodec.class)
    public static class KeyRequests extends ShadowMediaCodec {
        /**
         * Static, so it survives across tests; the test compares against a value read beforehand
         * rather than zero.
         */
        static final AtomicInteger asked = new AtomicInteger();

        @Implementation
        protected void setParameters(Bundle b) {
            // super is not called, so all other parameters are ignored.
            if (b.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) asked.incrementAndGet();
        }
    }

    /** An RTCP feedback packet (PLI: pt 206 fmt 1; NACK: pt 205 fmt 1) about media SSRC ssrc. */
    private static byte[] feedback(int pt, int ssrc, byte... fci) {
        ByteBuffer b = ByteBuffer.allocate(12 + fci.length);
        // The length field counts 32-bit words minus one: (12 + fci) / 4 - 1 = 2 + fci / 4, giving
        // 2 for a bare PLI and 3 for a NACK with one 4-byte entry.
        b.put((byte) 0x81).put((byte) pt).putShort((short) (2 + fci.length / 4));
        // Sender SSRC, then the media SSRC the feedback is about.
        b.putInt(0x0badcafe).putInt(ssrc).put(fci);
        return b.array();
    }

    @Test
    @Config(shadows = {CameraFrames.class, KeyRequests.class})
    public void sentVideoAnswersKeyRequestsAndNacks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(cc).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(64, 48)).build());
        // A front-facing camera whose only YUV output size is 64x48, matching what CameraFrames
        // delivers.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", cc);
        // The device's H.264 encoder: each 32x32 frame in, one IDR slice out.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(32 * 32 * 3 / 2, 8, (in, out) -> {
                    in.position(in.limit());
                    // A start code then an IDR NAL, type 0x65 & 0x1f = 5; the sent payload is
                    // expected without the start code.
                    out.put(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, 0x40});
                }));

        int[] local = VideoCall.prepare();
        relay = relay();
        assertTrue(VideoCall.begin(app, "127.0.0.1", relay[0].getLocalPort(),
                relay[2].getLocalPort(), 0x1234, 0x0badcafe, "K1ABC", 32, 32, 20));
        VideoCall.send(false, true);

        // Camera frames go out as RTP once the camera is open.
        byte[] sent = null;
        // Up to 50 rounds of about 100 ms: each fires a frame once the camera has set its
        // listener, then waits for a video packet.
        for (int i = 0; i < 50 && sent == null; i++) {
            if (CameraFrames.fire != null) CameraFrames.fire.run();
            sent = next(relay[2], RtpCodec.PT_VIDEO, 100);
        }
        assertNotNull(sent);
        assertEquals(local[3], RtpCodec.ssrc(sent));
        int off = RtpCodec.payloadOffset(sent, sent.length);
        assertArrayEquals(new byte[] {0x65, (byte) 0x88, 0x40}, Arrays.copyOfRange(sent, off, sent.length));

        // A PLI from the far end asks the encoder for a key frame.
        int before = KeyRequests.asked.get();
        byte[] pli = feedback(206, local[3]);
        // Sent from the relay's video RTCP port to the call's video RTCP port.
        relay[3].send(new DatagramPacket(pli, pli.length, lo, local[1] + 1));
        // Polls for up to about 3 s, since the request is handled on another thread.
        for (int i = 0; i < 30 && KeyRequests.asked.get() == before; i++) Thread.sleep(100);
        assertTrue(KeyRequests.asked.get() > before);

        // A NACK for the sent packet gets it again, byte for byte.
        while (next(relay[2], -1, 300) != null) { }
        int seq = RtpCodec.seq(sent);
        // FCI is the lost sequence number and a zero bitmask, asking for that one packet only.
        byte[] nack = feedback(205, local[3], (byte) (seq >> 8), (byte) seq, (byte) 0, (byte) 0);
        relay[3].send(new DatagramPacket(nack, nack.length, lo, local[1] + 1));
        assertArrayEquals(sent, next(relay[2], RtpCodec.PT_VIDEO, 3000));
    }
}
