/*
 * Runs the media side of one video call. prepare() binds an even/odd RTP/RTCP UDP port pair for
 * audio and another for video, and begin() aims both legs at the relay. begin() then starts daemon
 * threads for audio and video receive, RTCP, a periodic timer, the microphone and speaker codecs,
 * and the video decoder, plus a camera handler thread that feeds the H.264 encoder. Received RTP
 * packets are pushed onto two queues that the decoder threads drain. Camera frames are rotated
 * into W x H I420 through precomputed index maps, shown as a self-view and, when sending is on,
 * encoded and packetized. end() clears the running flag and closes the sockets, which unblocks and
 * ends every loop.
 */
package org.dordetix.droidstar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * On-device video calling media.
 *
 * Once the caller has been told where to send packets (relay host + per-stream
 * ports), this class owns the audio and video RTP legs and their RTCP sockets:
 *
 * <pre>
 *   AudioRecord -> MediaCodec(AMR-WB) -> RTP(PT 109) -> UDP -> relay
 *   Camera2 -> MediaCodec(H.264) -> RTP(PT 98) -> UDP -> relay
 * </pre>
 *
 * Decoded remote video and the local self-view are handed to native code as
 * I420 frames.
 *
 * ## Threading
 *
 * Every public method is {@code synchronized} on the class. Media work runs on
 * plain daemon threads plus one camera handler thread.
 */
public class VideoCall {

    /**
     * Log tag used by every log call here, including the per-thread error reports made by
     * thread().
     */
    private static final String TAG = "SRVideo";

    /**
     * Delivers one packed I420 frame to native code: stream 0 carries decoded remote frames from
     * decodeLoop and stream 1 carries the local self-view from onCameraImage. It is only called
     * through frame(), which stops calling it after the first failure.
     */
    private static native void nativeFrame(int stream, byte[] i420, int w, int h);

    /** Set to false if the native library fails, so we never call it again. */
    private static boolean nativeOk = true;

    /** RTP header extension carried on every audio packet. */
    private static final byte[] AUDIO_EXT = {(byte) 0xe9, 0x08, 0x02, 0x00};

    // ---- singleton ----

    private static VideoCall cur;

    /**
     * Bind the local RTP/RTCP socket pairs for audio and video.
     *
     * @return {audioRtpPort, videoRtpPort, audioSsrc, videoSsrc}, or null if
     *         no ports could be bound
     */
    public static synchronized int[] prepare() {
        // Only one call exists at a time, so any previous instance is stopped before it is
        // replaced. Callers use prepare(), then begin(), then the runtime controls, then end().
        if (cur != null) cur.stop();
        cur = new VideoCall();
        if (!cur.open()) {
            cur.stop();
            cur = null;
            return null;
        }
        // The order is audio RTP port, video RTP port, audio SSRC, video SSRC. Each RTCP port is
        // the RTP port plus one and is not returned.
        return new int[] {
                cur.aSock[0].getLocalPort(),
                cur.vSock[0].getLocalPort(),
                cur.aSsrc,
                cur.vSsrc
        };
    }

    /**
     * Start the legs pointed at the relay.
     * @return true if media started.
     */
    public static synchronized boolean begin(Context ctx, String relayAddr,
            int aRemote, int vRemote, int raSsrc, int rvSsrc,
            String account, int w, int h, int fps) {
        // begin() without a successful prepare() does nothing. Any failure, such as an
        // unresolvable relay host from getByName, is logged and reported as false instead of
        // thrown.
        if (cur == null) return false;
        try {
            InetAddress ra = InetAddress.getByName(relayAddr);
            cur.start(ctx, ra, aRemote, vRemote, raSsrc, rvSsrc, account, w, h, fps);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "begin", e);
            return false;
        }
    }

    /**
     * Set which directions we transmit. The directions are independent. Turning
     * video on asks the encoder for a fresh keyframe.
     */
    public static synchronized void send(boolean sendAudio, boolean sendVideo) {
        // Only the off-to-on change for video forces a keyframe. Calling send(x, true) again while
        // video is already on does not ask for another one.
        if (cur == null) return;
        boolean wasVideo = cur.sendVideo;
        cur.sendAudio = sendAudio;
        cur.sendVideo = sendVideo;
        if (sendVideo && !wasVideo) cur.requestKey();
    }

    /**
     * Muting stops encoding and sending in micLoop, but the microphone keeps being read and aTs
     * keeps advancing, so the RTP timestamps stay in step with real time across the gap.
     */
    public static synchronized void mute(boolean m) {
        if (cur != null) cur.muted = m;
    }

    /** Ask the encoder for a fresh keyframe. */
    public static synchronized void keyFrame() {
        if (cur != null) cur.requestKey();
    }

    /** Swap camera at runtime. */
    public static synchronized void switchCamera() {
        if (cur != null) cur.flipCamera();
    }

    /**
     * stop() only signals the threads and closes resources. Worker threads end on their own once
     * their sockets close or they see running == false.
     */
    public static synchronized void end() {
        if (cur != null) { cur.stop(); cur = null; }
    }

    // ---- run state ----

    private Context ctx;
    /**
     * Index 0 is the RTP socket and index 1 the RTCP socket bound to the next port up. vSock has
     * the same layout. These sockets are the only local ends the receive loops block on.
     */
    private final DatagramSocket[] aSock = new DatagramSocket[2]; // [0]=rtp [1]=rtcp
    private final DatagramSocket[] vSock = new DatagramSocket[2];
    /**
     * Read by every worker loop. stop() clears it, and sendTo() drops packets once it is false.
     */
    private volatile boolean running = false;
    private volatile boolean sendAudio = false;
    private volatile boolean sendVideo = false;
    private volatile boolean muted = false;

    private InetAddress relay;
    private int relayA, relayV;
    /**
     * Filled by be32() in start(). rxV becomes the media SSRC in outgoing PLI/FIR packets. The
     * zero defaults only matter before begin().
     */
    private byte[] rxA = new byte[4], rxV = new byte[4]; // expected remote SSRCs (big-endian)
    private String account = "";

    // Call parameters passed to begin().
    private int W = 352, H = 288, FPS = 20;
    /**
     * Set in start() from whether a video port was given. When false, no video threads start and
     * no camera is opened.
     */
    private boolean video = true;

    /** Audio routing we found before forcing it, restored when the call ends. */
    private int savedMode = AudioManager.MODE_NORMAL;
    /**
     * Only meaningful while modeSet is true. Together with savedMode it is written once on entry
     * and read once on exit.
     */
    private boolean savedSpeaker = false;
    /**
     * Guard that makes audioMode idempotent. A second entry call cannot overwrite the saved
     * routing with the call routing, and an exit call without a prior entry restores nothing.
     */
    private boolean modeSet = false;
    /**
     * Written by rxVideo on each video packet. The timer only asks for keyframes while this is
     * under 1500 ms old.
     */
    private volatile long lastVideoRx = 0; // last video packet seen
    private volatile long lastKeyAsk = 0;  // last keyframe request (we rate limit)

    /**
     * Mirrors the depacketizer's needKey after every video packet. While it is false and video is
     * arriving, the timer sends PLI/FIR every second.
     */
    private volatile boolean haveKey = false; // got a keyframe since the last loss

    // Send history for NACK resend, indexed by seq mod ring size.
    private static final int RING = 1024;
    /**
     * Each slot holds the full RTP packet last sent with a sequence number that has the same low
     * 10 bits. For example, seqs 476 and 1500 both use slot 476, so the later one replaces the
     * earlier.
     */
    private final byte[][] vRing = new byte[RING][];

    // ---- receive -> playback queues ----
    private final LinkedBlockingDeque<byte[]> auQ = new LinkedBlockingDeque<>();   // H.264 access units
    /**
     * rxAudio caps this queue at about 13 frames by dropping the oldest. At 20 ms per frame,
     * queued playback latency stays near a quarter of a second.
     */
    private final LinkedBlockingDeque<byte[]> pcmQ = new LinkedBlockingDeque<>(); // AMR-WB payloads

    // ---- send state ----
    private int aSeq = new java.util.Random().nextInt(0x8000), vSeq = new java.util.Random().nextInt(0x8000);
    /**
     * RTP timestamp of the audio leg, in 16 kHz samples. Only micLoop advances it, and sendAmr
     * stamps packets with it.
     */
    private long aTs = 0;
    /**
     * Desired facing before a camera opens, then the actual facing of the opened camera. It is
     * read on the camera thread for rotation direction and mirroring.
     */
    private volatile boolean front = true;
    /**
     * Incremented once per video packet in sendFrame and written into that packet's header
     * extension, masked to 16 bits.
     */
    private int twSeq = 1; // transport-wide-cc sequence (both legs share it)

    // Precomputed mapping from each output pixel to its offset in the sensor
    // YUV_420_888 planes. Lets us extract a rotated I420 buffer straight out of
    // the camera planes with ONE lookup per pixel. Valid until
    // camera/orientation/size changes.
    private int sensorOrientation = 90;
    /**
     * mapRot = -1 never matches a real rotation, so the next camera frame always rebuilds the
     * maps. flipCamera relies on this.
     */
    private int mapRot = -1, mapW = 0, mapH = 0;

    // ---- local self-view preview ----
    private long lastPreview = 0;

    // Plane strides and facing the current maps were built for. Rebuild the
    // maps when any of these change.
    private int mapYRow, mapYPix, mapCRow, mapCPix;
    /**
     * Together with mapRot, mapW and mapH, this forms the key that onCameraImage compares against
     * each frame.
     */
    private boolean mapFront;

    // map + output buffers, sized to W x H.
    private int[] mY, mC, mYm, mCm;
    /**
     * yBuf/uBuf/vBuf are heap copies of the current camera planes and are reused while big enough.
     * enc420 is the encoder-ready frame and loc420 is the self-view frame, each W*H*3/2 bytes.
     */
    private byte[] yBuf, uBuf, vBuf, enc420, loc420;

    /**
     * Binds the audio pair first, then the video pair, each as an even RTP port with RTCP on p+1.
     * For example, nextInt returning 123 gives RTP 20246 and RTCP 20247. It gives up after 40
     * attempts, and false makes prepare() return null.
     */
    private boolean open() {
        java.util.Random rng = new java.util.Random();
        for (int round = 0; round < 40 && (aSock[0] == null || vSock[0] == null); round++) {
            // Even RTP port in 20000..49998, RTCP on the next one up.
            int p = 20000 + rng.nextInt(15000) * 2;
            // Taken ports throw here and the loop just tries another random port. If RTP binds but
            // p+1 is taken, the RTP socket is closed so no half-pair is kept.
            try {
                DatagramSocket a = new DatagramSocket(new InetSocketAddress(p));
                DatagramSocket r;
                try { r = new DatagramSocket(new InetSocketAddress(p + 1)); }
                catch (Exception e2) { a.close(); continue; }
                // The first complete pair always goes to audio. The loop condition stops once
                // video also has a pair.
                if (aSock[0] == null) { aSock[0] = a; aSock[1] = r; }
                else                  { vSock[0] = a; vSock[1] = r; }
            } catch (Exception e) { /* taken */ }
        }
        // Success needs both RTP sockets. The RTCP sockets are bound together with them, so they
        // are set as well.
        return aSock[0] != null && vSock[0] != null;
    }

    /**
     * ORing in 1 makes each SSRC odd and therefore never zero. The two legs draw independently, so
     * they can collide only by chance.
     */
    private VideoCall() {
        java.util.Random r = new java.util.Random();
        // Random odd SSRC per leg.
        aSsrc = r.nextInt() | 1;
        // Video SSRC, set the same way as the audio one. It also fills the sender SSRC field of
        // PLI/FIR and sender reports.
        vSsrc = r.nextInt() | 1;
    }
    /**
     * Both are fixed for the object's life, so prepare() can report them before begin() and every
     * packet and report uses the same values.
     */
    private final int aSsrc, vSsrc;

    /**
     * Called by begin() under the class lock. It stores the relay target, then starts the threads.
     * audioMode and natProbes run before any thread, so routing is set and the NAT is primed
     * before media flows.
     */
    private void start(Context context, InetAddress relayAddr, int aPort, int vPort,
            int raSsrc, int rvSsrc, String acct, int remoteW, int remoteH, int remoteFps) {
        ctx = context;
        relay = relayAddr;
        relayA = aPort;
        relayV = vPort;
        rxA = be32(raSsrc);
        rxV = be32(rvSsrc);
        account = acct;
        // Even dimensions, so the chroma planes are exactly half size.
        W = (remoteW > 0 ? remoteW : 352) & ~1;
        // Clearing bit 0 rounds odd sizes down, so 353x289 becomes 352x288. A zero or negative
        // value falls back to 352 or 288.
        H = (remoteH > 0 ? remoteH : 288) & ~1;
        // Clamped to 10..25 fps. For example, 30 becomes 25, 5 becomes 10, and 0 becomes the
        // default 20.
        FPS = Math.max(10, Math.min(remoteFps > 0 ? remoteFps : 20, 25));
        // A remote with no video port is audio-only by definition.
        video = vPort > 0;
        // Must be true before natProbes and the threads start, because sendTo drops everything and
        // each loop exits at once while it is false.
        running = true;

        // Move audio onto the voice path for the duration of the call.
        audioMode(true);

        // NAT opening: get the relay to learn our mapping for each port.
        for (int i = 0; i < 3; i++) natProbes();

        // Every worker is a daemon thread from thread(). A thread ends when its loop sees running
        // == false or when its socket receive throws after stop() closes it.
        thread("rx-audio", this::rxAudio);
        thread("rtcp-audio", () -> rtcpLoop(aSock[1], false));
        thread("timer", this::timer);
        thread("mic", this::micLoop);
        thread("speaker", this::speakerLoop);
        // The camera is opened asynchronously on its own handler thread once permission is
        // granted, so video sending may start some time after begin() returns.
        if (video) {
            thread("rx-video", this::rxVideo);
            thread("rtcp-video", () -> rtcpLoop(vSock[1], true));
            thread("decoder", this::decodeLoop);
            startCamera();
        }
        // Log of the negotiated relay ports and the clamped W x H @ FPS actually used.
        Log.i(TAG, "call media up: relay " + relayAddr.getHostAddress()
                + " a " + aPort + " v " + vPort + ", " + W + "x" + H + "@" + FPS);
    }

    /**
     * Clearing running first makes sendTo drop packets and lets loops stop. Closing the sockets
     * then makes every blocked receive() throw, which is how the receive and RTCP threads exit.
     */
    private void stop() {
        running = false;
        for (DatagramSocket s : new DatagramSocket[]{aSock[0], aSock[1], vSock[0], vSock[1]}) {
            if (s != null) s.close();
        }
        // Camera teardown is posted to the camera thread, so it runs after any frame that thread
        // is already handling.
        stopCamera();
        audioMode(false);
        Log.i(TAG, "call media down");
    }

    /** Run {@code r} until stop() closes the sockets, then exit quietly. */
    private static void thread(String name, Runnable r) {
        // Any exception or error escaping a worker is logged under the thread name and ends only
        // that thread. The other legs keep running.
        Thread t = new Thread(() -> {
            try { r.run(); } catch (Throwable e) { Log.e(TAG, name, e); }
        }, "sr-video-" + name);
        // Daemon threads do not keep the process alive if a call is never ended.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Send failures are swallowed, so a closed or unreachable socket never stops a media loop.
     * Packets are silently dropped before start() and after stop().
     */
    private void sendTo(DatagramSocket s, byte[] b, int port) {
        if (!running || s == null || relay == null) return;
        try { s.send(new DatagramPacket(b, b.length, relay, port)); } catch (Exception ignored) {}
    }

    /** Prime the NAT for the RTP and RTCP ports of each leg. */
    private void natProbes() {
        // The same probe goes to both the RTP port and RTP+1 of each leg, so all four local ports
        // get an outbound mapping. Video ports are skipped for audio-only calls.
        byte[] pa = RtpCodec.natProbe(aSsrc, account);
        byte[] pv = RtpCodec.natProbe(vSsrc, account);
        sendTo(aSock[0], pa, relayA);
        sendTo(aSock[1], pa, relayA + 1);
        if (video) {
            sendTo(vSock[0], pv, relayV);
            sendTo(vSock[1], pv, relayV + 1);
        }
    }

    /**
     * The first Throwable from the native side, including a missing native library, turns native
     * delivery off for the rest of the process.
     */
    private static void frame(int stream, byte[] i420, int w, int h) {
        if (!nativeOk) return;
        try { nativeFrame(stream, i420, w, h); } catch (Throwable t) { nativeOk = false; Log.e(TAG, "nativeFrame", t); }
    }

    /**
     * Take the call audio path (MODE_IN_COMMUNICATION, speakerphone on) for the
     * duration of the call, restoring whatever the user had when it ends.
     */
    private void audioMode(boolean inCall) {
        // Both a repeated call in the same direction and a call before start() has set ctx are
        // no-ops.
        if (inCall == modeSet || ctx == null) return;
        // Set before the AudioManager calls, so a failure there still leaves the flag flipped and
        // is not retried.
        modeSet = inCall;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (inCall) {
                // The routing is saved immediately before it is changed, so exit restores the
                // user's settings from just before this call.
                savedMode = am.getMode();
                savedSpeaker = am.isSpeakerphoneOn();
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(true);
            } else {
                // Restores in the reverse order of entry: speaker first, then mode.
                am.setSpeakerphoneOn(savedSpeaker);
                am.setMode(savedMode);
            }
        } catch (Exception e) { Log.w(TAG, "audio mode", e); }
    }

    // ---- timer: probes + RTCP sender reports ----

    private void timer() {
        // A 250 ms tick drives three schedules: sender reports every 2 s, NAT probes every 15 s to
        // keep mappings open, and keyframe requests. The first report comes 2 s after start and
        // the first repeat probe after 15 s.
        long nextReport = System.currentTimeMillis() + 2000;
        long nextProbe = System.currentTimeMillis() + 15000;
        while (running) {
            // The 250 ms sleep bounds how late a scheduled action can run and how long the loop
            // takes to notice running == false.
            try { Thread.sleep(250); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            // The next deadline is based on now rather than the old deadline, so a late tick does
            // not cause a burst of catch-up probes.
            if (now >= nextProbe) { natProbes(); nextProbe = now + 15000; }
            // A leg's report is only sent once it has sent at least one RTP packet. The
            // vSent/aSent counters come from sendFrame and sendAmr.
            if (now >= nextReport) {
                if (vSent > 0) sendTo(vSock[1], sr(vSsrc, vLastTs, vSent, vOctets), relayV + 1);
                if (aSent > 0) sendTo(aSock[1], sr(aSsrc, aLastTs, aSent, aOctets), relayA + 1);
                nextReport = now + 2000;
            }
            // Video is arriving but we have no keyframe yet: ask again, and again
            // until one lands.
            if (video && !haveKey && now - lastVideoRx < 1500 && now - lastKeyAsk > 1000) {
                // The timestamp is set before asking, so a 1000 ms gap is kept between requests.
                lastKeyAsk = now;
                askKey();
            }
        }
    }

    /** PLI + FIR for the remote video SSRC, asking for a fresh keyframe. */
    private void askKey() {
        // PLI (PT=206, FMT=1)
        byte[] pli = new byte[12];
        // Each RTCP packet's length field is its size in 32-bit words minus one, the same rule
        // rtcpLoop decodes: this 12-byte PLI carries 2, and the 20-byte FIR below carries 4.
        pli[0] = (byte) 0x81;
        pli[1] = (byte) 206;
        pli[2] = 0;
        // Bytes 4..7 hold our video SSRC as the packet sender and bytes 8..11 hold the remote
        // video SSRC.
        pli[3] = 2;
        System.arraycopy(be32(vSsrc), 0, pli, 4, 4);
        System.arraycopy(rxV, 0, pli, 8, 4);
        // FIR (PT=206, FMT=4) in the same compound packet
        byte[] fir = new byte[20];
        // The FIR places rxV in its 8-byte FCI entry at bytes 12..15 and the request sequence
        // number at byte 16.
        fir[0] = (byte) 0x84;
        fir[1] = (byte) 206;
        fir[2] = 0;
        fir[3] = 4;
        System.arraycopy(be32(vSsrc), 0, fir, 4, 4);
        System.arraycopy(rxV, 0, fir, 12, 4);
        // The sequence number wraps at 256 because only its low byte is written. It increments on
        // every request, so a repeat can be told apart from a retransmission.
        fir[16] = (byte) (firSeq++);
        // copyOf pads the 12-byte PLI with zeros to 32 bytes, and the FIR fills bytes 12..31. The
        // result is one 32-byte compound packet sent to the remote RTCP port.
        byte[] both = java.util.Arrays.copyOf(pli, 12 + 20);
        System.arraycopy(fir, 0, both, 12, 20);
        sendTo(vSock[1], both, relayV + 1);
    }

    /**
     * Counter for the FIR sequence byte. It is advanced only by askKey on the timer thread.
     */
    private int firSeq = 0;

    /** Minimal RFC 3550 sender report. */
    private static byte[] sr(int ssrc, long ts, long packets, long octets) {
        // A 28-byte report with no reception blocks: header, SSRC, 64-bit NTP time, RTP timestamp,
        // packet count and octet count.
        byte[] b = new byte[28];
        // Version 2 with a zero report count. Length field 6 means (6+1)*4 = 28 bytes.
        b[0] = (byte) (2 << 6);
        b[1] = (byte) 200;
        b[2] = 0;
        b[3] = 6;
        System.arraycopy(be32(ssrc), 0, b, 4, 4);
        // The NTP time is built from wall-clock milliseconds, so it is only as precise as
        // System.currentTimeMillis.
        long ntp = System.currentTimeMillis();
        // 2208988800 is the standard offset between the Unix and NTP epochs. The fraction is
        // ms/1000 scaled to 2^32. For example, 500 ms gives (500<<32)/1000 = 2^31, half a second.
        long sec = ntp / 1000 + 2208988800L, frac = ((ntp % 1000) << 32) / 1000;
        System.arraycopy(be32((int) sec), 0, b, 8, 4);
        System.arraycopy(be32((int) frac), 0, b, 12, 4);
        // The counters are truncated to 32 bits, so they wrap after 2^32 packets or octets, as the
        // report format expects.
        System.arraycopy(be32((int) ts), 0, b, 16, 4);
        System.arraycopy(be32((int) packets), 0, b, 20, 4);
        System.arraycopy(be32((int) octets), 0, b, 24, 4);
        return b;
    }

    // ---- RTCP receiver: PLI / FIR keyframe requests + NACK resend ----

    private void rtcpLoop(DatagramSocket s, boolean isVideo) {
        // The audio leg's RTCP socket is still drained so it does not fill up, but only video RTCP
        // is parsed.
        byte[] b = new byte[2048];
        DatagramPacket p = new DatagramPacket(b, b.length);
        while (running) {
            // Any receive failure, including the socket closed by stop(), ends the thread.
            try { s.receive(p); } catch (Exception e) { return; }
            if (!isVideo) continue;
            int n = p.getLength(), o = 0;
            while (o + 4 <= n) {
                int rc = b[o] & 0x1f, pt = b[o + 1] & 0xff;
                // The length field counts 32-bit words minus one. For example, a field of 3 gives
                // (3+1)*4 = 16 bytes, one NACK entry after the 12-byte header.
                int len = ((((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff)) + 1) * 4;
                // A truncated or malformed compound packet stops parsing at that point. The
                // packets before it have already been handled.
                if (o + len > n) break;
                if (pt == 206 && (rc == 1 || rc == 4)) { // PLI or FIR -> new keyframe
                    requestKey();
                } else if (pt == 205 && rc == 1) {      // RTPFB Generic NACK
                    // NACK entries begin after the 4-byte header and the sender and media SSRC
                    // words. Each 4-byte entry is a 16-bit packet id plus a 16-bit bitmask.
                    for (int q = o + 12; q + 4 <= o + len; q += 4) {
                        // Example: base 100 with mask 0x0005 resends 100, then 101 for bit 0 and
                        // 103 for bit 2. Sequence numbers wrap at 0xffff.
                        int base = ((b[q] & 0xff) << 8) | (b[q + 1] & 0xff);
                        int mask = ((b[q + 2] & 0xff) << 8) | (b[q + 3] & 0xff);
                        resend(base);
                        for (int bit = 0; bit < 16; bit++)
                            if ((mask & (1 << bit)) != 0) resend((base + 1 + bit) & 0xffff);
                    }
                }
                // Advances to the next packet in the compound packet. The o+4 loop bound stops on
                // trailing bytes that are too short for a header.
                o += len;
            }
        }
    }

    private void resend(int seq) {
        // The stored packet's own sequence number must match. A slot reused by a seq 1024 later
        // means the requested packet has aged out, and nothing is sent.
        byte[] pkt = vRing[seq & (RING - 1)];
        // The resend is byte-for-byte the original packet, with the same sequence number,
        // timestamp and extension, sent from the RTP socket.
        if (pkt != null && RtpCodec.seq(pkt) == seq) sendTo(vSock[0], pkt, relayV);
    }

    // ---- receive video -> H.264 decoder ----

    private void rxVideo() {
        // The depacketizer keeps its state across packets on this thread only. It reassembles
        // access units and reports through needKey whether it is waiting for a keyframe.
        RtpCodec.H264Depacketizer depay = new RtpCodec.H264Depacketizer();
        byte[] b = new byte[2048];
        DatagramPacket p = new DatagramPacket(b, b.length);
        boolean first = true;
        while (running) {
            try { vSock[0].receive(p); } catch (Exception e) { return; }
            int n = p.getLength();
            // Anything shorter than the 12-byte fixed RTP header is ignored, as is any payload
            // type other than 98.
            if (n < 12) continue;
            if (RtpCodec.pt(b) != RtpCodec.PT_VIDEO) continue;
            lastVideoRx = System.currentTimeMillis();
            if (first) { first = false; Log.i(TAG, "first video packet, ssrc " + Integer.toHexString(RtpCodec.ssrc(b))); }
            // One-element out-parameter passed to the depacketizer. Its value is not read
            // afterwards.
            boolean[] key = new boolean[1];
            byte[] au = depay.feed(b, n, key);
            // Updated on every packet, so a loss noticed by the depacketizer clears haveKey and
            // the timer starts asking for a keyframe.
            haveKey = !depay.needKey;
            if (au != null) {
                // When more than 30 access units are waiting, the whole backlog is dropped rather
                // than decoded late.
                if (auQ.size() > 30) auQ.clear(); // stalled decoder: drop rather than lag
                auQ.offer(au);
            }
        }
    }

    /**
     * Decodes queued access units into YUV420 images without an output surface, then converts each
     * into an I420 frame for the native side. The format is configured at W x H, and each output
     * frame's own crop rectangle gives its real size.
     */
    private void decodeLoop() {
        MediaCodec dec = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long pts = 0;
        boolean announced = false;
        try {
            // Any failure in decoder creation, configuration or use ends this thread. The finally
            // block still releases the codec.
            dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H);
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            dec.configure(f, null, null, 0);
            dec.start();
            while (running) {
                // The 20 ms poll means output is still drained about 50 times a second when no new
                // data arrives.
                byte[] au = auQ.poll(20, TimeUnit.MILLISECONDS);
                if (au != null) {
                    // Waits up to 20 ms for an input buffer. If none frees up, the access unit is
                    // dropped rather than requeued.
                    int ix = dec.dequeueInputBuffer(20000);
                    if (ix >= 0) {
                        java.nio.ByteBuffer ib = dec.getInputBuffer(ix);
                        ib.clear();
                        int len = Math.min(au.length, ib.remaining());
                        ib.put(au, 0, len);
                        dec.queueInputBuffer(ix, 0, len, pts, 0);
                        // The decoder's timestamps are synthetic, advancing 40 ms per access unit.
                        // They do not come from the RTP timestamps.
                        pts += 40000;
                    }
                }
                for (;;) {
                    // A zero timeout drains every ready frame. Negative results such as format
                    // changes and try-again end the drain.
                    int ox = dec.dequeueOutputBuffer(info, 0);
                    if (ox < 0) break;
                    Image im = dec.getOutputImage(ox);
                    if (im != null) {
                        if (!announced) {
                            announced = true;
                            Log.i(TAG, "first decoded frame " + im.getWidth() + "x" + im.getHeight());
                        }
                        Rect cr = im.getCropRect();
                        // Odd crop sizes are rounded down, so 353x289 is delivered as 352x288.
                        int w = cr.width() & ~1, h = cr.height() & ~1; // even: clean chroma planes
                        frame(0, toI420(im, cr.left, cr.top, w, h), w, h);
                        im.close();
                    }
                    // The output buffer is released without rendering, after its Image has been
                    // closed.
                    dec.releaseOutputBuffer(ox, false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "decoder", e);
        } finally {
            // stop() failures are ignored so that release() always runs.
            if (dec != null) { try { dec.stop(); } catch (Exception ign) {} dec.release(); }
        }
    }

    /** Copy the crop region of a YUV_420_888 image into a packed I420 buffer. */
    private static byte[] toI420(Image im, int cx, int cy, int w, int h) {
        // Example: 352x288 gives 152064 bytes, with Y in the first 101376, U in the next 25344 and
        // V in the last 25344.
        byte[] out = new byte[w * h * 3 / 2];
        Image.Plane[] pl = im.getPlanes();
        // The luma crop uses full-resolution coordinates. The chroma planes use half of each
        // coordinate and size because they are subsampled 2x2.
        copyPlane(pl[0], cx, cy, w, h, out, 0);
        copyPlane(pl[1], cx / 2, cy / 2, w / 2, h / 2, out, w * h);
        copyPlane(pl[2], cx / 2, cy / 2, w / 2, h / 2, out, w * h + w * h / 4);
        return out;
    }

    /**
     * Copies a w x h window starting at (x, y) of one plane into out at off, packed with a row
     * length of w and no padding.
     */
    private static void copyPlane(Image.Plane plane, int x, int y, int w, int h, byte[] out, int off) {
        java.nio.ByteBuffer buf = plane.getBuffer();
        int rowStride = plane.getRowStride(), pixStride = plane.getPixelStride();
        for (int row = 0; row < h; row++) {
            // The window's start in the plane comes from row and pixel strides, so padded rows and
            // interleaved chroma are both handled.
            int base = (y + row) * rowStride + x * pixStride;
            // Contiguous pixels are copied a row at a time. The copy is cut short if the buffer
            // ends before a full row.
            if (pixStride == 1) {
                buf.position(base);
                buf.get(out, off + row * w, Math.min(w, buf.remaining()));
            } else {
                for (int col = 0; col < w; col++) {
                    int q = base + col * pixStride;
                    // Strided pixels are read by absolute index. Any position past the buffer
                    // limit reads as 0, because a plane's final row can be shorter than its row
                    // stride.
                    out[off + row * w + col] = q < buf.limit() ? buf.get(q) : 0;
                }
            }
        }
    }

    // ---- receive audio -> decoder ----

    private void rxAudio() {
        // Accepts only payload type 109 with a valid payload offset, and splits each packet into
        // individual AMR-WB frames for the speaker thread.
        byte[] b = new byte[2048];
        DatagramPacket p = new DatagramPacket(b, b.length);
        while (running) {
            try { aSock[0].receive(p); } catch (Exception e) { return; }
            int n = p.getLength();
            if (n < 12) continue;
            if (RtpCodec.pt(b) != RtpCodec.PT_AUDIO) continue;
            // A negative offset means the packet is rejected and skipped.
            int off = RtpCodec.payloadOffset(b, n);
            if (off < 0) continue;
            // One RTP packet may carry several frames. Each is queued separately so the decoder
            // receives one frame per input buffer.
            for (byte[] frm : RtpCodec.amrwbFrames(b, off, RtpCodec.payloadEnd(b, n))) {
                // Once more than 12 frames are queued, each new frame drops the oldest one first,
                // trading lost audio for bounded latency.
                if (pcmQ.size() > 12) pcmQ.pollFirst();
                pcmQ.offer(frm);
            }
        }
    }

    /**
     * Decodes queued AMR-WB frames to 16 kHz mono 16-bit PCM and plays them on a streaming
     * voice-communication AudioTrack.
     */
    private void speakerLoop() {
        MediaCodec dec = null;
        AudioTrack trk = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long pts = 0;
        try {
            // Creating the codec or the track can throw. That ends the thread and audio playback,
            // and the finally block releases whatever was created.
            dec = MediaCodec.createDecoderByType("audio/amr-wb");
            dec.configure(MediaFormat.createAudioFormat("audio/amr-wb", 16000, 1), null, null, 0);
            dec.start();
            // The track buffer is at least 2560 bytes, which is 80 ms of 16 kHz mono PCM16 (1280
            // samples), or the platform minimum if that is larger.
            int min = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            trk = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(min, 2560))
                    .setTransferMode(AudioTrack.MODE_STREAM).build();
            // Playback starts before any data arrives. The track's buffer is then fed by blocking
            // write() calls as frames are decoded.
            trk.play();
            byte[] out = new byte[8192];
            while (running) {
                // A 40 ms poll so the loop rechecks running regularly while the far end is silent.
                byte[] frm = pcmQ.poll(40, TimeUnit.MILLISECONDS);
                if (frm == null) continue;
                // If no input buffer frees within 20 ms, that frame is lost.
                int ix = dec.dequeueInputBuffer(20000);
                if (ix >= 0) {
                    java.nio.ByteBuffer ib = dec.getInputBuffer(ix);
                    ib.clear();
                    ib.put(frm);
                    dec.queueInputBuffer(ix, 0, frm.length, pts, 0);
                    // Input timestamps advance a fixed 20 ms per frame.
                    pts += 20000;
                }
                for (;;) {
                    // Waits up to 5 ms for each output. Every ready PCM block is copied out and
                    // written before the next frame is taken.
                    int ox = dec.dequeueOutputBuffer(info, 5000);
                    if (ox < 0) break;
                    java.nio.ByteBuffer ob = dec.getOutputBuffer(ox);
                    // The copy is capped at the 8192-byte scratch buffer. Larger outputs are
                    // truncated.
                    int sz = Math.min(info.size, out.length);
                    ob.position(info.offset);
                    ob.get(out, 0, sz);
                    dec.releaseOutputBuffer(ox, false);
                    trk.write(out, 0, sz);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "speaker", e);
        } finally {
            if (trk != null) { try { trk.stop(); } catch (Exception ign) {} trk.release(); }
            if (dec != null) { try { dec.stop(); } catch (Exception ign) {} dec.release(); }
        }
    }

    // ---- mic -> encoder -> relay ----

    private long aSent = 0, vSent = 0, aOctets = 0, vOctets = 0, aLastTs = 0, vLastTs = 0;

    /**
     * Reads 20 ms microphone blocks, encodes them to AMR-WB at 23.05 kbit/s and hands each encoded
     * frame to sendAmr. Reading continues while audio sending is off so that the timestamp keeps
     * advancing.
     */
    private void micLoop() {
        MediaCodec enc = null;
        AudioRecord rec = null;
        AcousticEchoCanceler ec = null; NoiseSuppressor ns = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 640 bytes is 320 16-bit samples, or 20 ms at 16 kHz, matching one AMR-WB frame.
        byte[] pcm = new byte[640]; // 320 PCM16 = 20 ms @ 16 kHz
        // Scratch buffer for one encoded frame. Anything beyond 128 bytes is cut off before
        // sendAmr.
        byte[] out = new byte[128];
        long pts = 0;
        try {
            // The record buffer is at least 5120 bytes, which is 160 ms of mono PCM16, or the
            // platform minimum if that is larger.
            int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // VOICE_COMMUNICATION as the source matches the call-mode routing set by audioMode.
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, 5120));
            // Echo cancel / NS where the hardware offers it.
            if (AcousticEchoCanceler.isAvailable()) {
                // The effect objects are created and enabled, and released with the recorder.
                ec = AcousticEchoCanceler.create(rec.getAudioSessionId());
                if (ec != null) ec.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(rec.getAudioSessionId());
                if (ns != null) ns.setEnabled(true);
            }

            MediaFormat f = MediaFormat.createAudioFormat("audio/amr-wb", 16000, 1);
            // 23050 bit/s, the rate that the fallback TOC byte in sendAmr also assumes.
            f.setInteger(MediaFormat.KEY_BIT_RATE, 23050);
            enc = MediaCodec.createEncoderByType("audio/amr-wb");
            enc.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            enc.start();
            // Recording starts only after the encoder is running, so the first block has somewhere
            // to go.
            rec.startRecording();

            while (running) {
                int got = 0;
                // AudioRecord may return less than asked, so reads are repeated until the full
                // 640-byte block is filled.
                while (got < pcm.length && running) {
                    int r = rec.read(pcm, got, pcm.length - got);
                    // A zero or error result stops filling early. The partial block still counts
                    // as 20 ms below.
                    if (r <= 0) break;
                    got += r;
                }
                // Checked here so that a stop during a read does not advance the timestamp or
                // encode a partial block.
                if (!running) break;
                // 320 samples at 16 kHz is 20 ms. This runs before the mute check, so silence gaps
                // still advance the timestamp.
                aTs += 320; // samples per 20 ms @ 16 kHz, the AMR-WB RTP clock too

                // When audio is not being sent or is muted, the block is discarded without
                // encoding, and the encoder sees a gap in its input.
                if (!sendAudio || muted) continue;
                // Waits up to 10 ms for an encoder input buffer. If none is available, this block
                // is skipped.
                int ix = enc.dequeueInputBuffer(10000);
                if (ix >= 0) {
                    java.nio.ByteBuffer ib = enc.getInputBuffer(ix);
                    ib.clear();
                    ib.put(pcm, 0, got);
                    enc.queueInputBuffer(ix, 0, got, pts, 0);
                    pts += 20000;
                }
                for (;;) {
                    // A zero timeout drains every encoded frame ready now. Codec-config buffers
                    // and empty outputs are released without sending.
                    int ox = enc.dequeueOutputBuffer(info, 0);
                    if (ox < 0) break;
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        java.nio.ByteBuffer ob = enc.getOutputBuffer(ox);
                        int sz = Math.min(info.size, out.length);
                        ob.position(info.offset);
                        ob.get(out, 0, sz);
                        sendAmr(out, sz);
                    }
                    enc.releaseOutputBuffer(ox, false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "mic", e);
        } finally {
            if (rec != null) { try { rec.stop(); } catch (Exception ign) {} rec.release(); }
            if (ec != null) ec.release();
            if (ns != null) ns.release();
            if (enc != null) { try { enc.stop(); } catch (Exception ign) {} enc.release(); }
        }
    }

    /** Wrap one encoded AMR-WB frame (TOC byte + frame) as RTP PT 109. */
    private void sendAmr(byte[] b, int n) {
        // The frame-type field taken from the first byte. It is used to check that the buffer
        // already starts with a table-of-contents byte for a frame of the expected size.
        int ft = (b[0] >> 3) & 0xf;
        // The buffer counts as a TOC byte plus frame only if its length is exactly the table's
        // frame size for that type plus one. Anything else, including an out-of-range type, is
        // treated as a bare frame.
        if (ft >= RtpCodec.WB_BYTES.length || n != RtpCodec.WB_BYTES[ft] + 1) {
            // No recognisable TOC byte: prepend one (FT 7 = 23.05 kbit/s, Q=1).
            byte[] nb = new byte[n + 1];
            nb[0] = 0x3c;
            System.arraycopy(b, 0, nb, 1, n);
            b = nb;
            n++;
        }
        // Builds the RTP payload from the TOC plus frame, then wraps it with payload type 109, no
        // marker bit, the current aTs and the fixed audio header extension.
        byte[] payload = RtpCodec.amrwbPayload(b, 0, n);
        // aSeq advances per packet and is masked to 16 bits, so it wraps from 65535 to 0.
        byte[] pkt = RtpCodec.packet(RtpCodec.PT_AUDIO, false, (aSeq++) & 0xffff, aTs, aSsrc,
                AUDIO_EXT, payload, 0, payload.length);
        sendTo(aSock[0], pkt, relayA);
        // These counters and aLastTs feed the audio sender report in timer(). Only payload bytes
        // count toward the octet total.
        aSent++;
        aOctets += payload.length;
        aLastTs = aTs;
    }

    /**
     * Big-endian 4-byte encoding. For example, 0x01020304 becomes {1, 2, 3, 4}.
     */
    private static byte[] be32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    // ---- camera -> encoder -> relay ----

    private HandlerThread camThread;
    /**
     * All camera callbacks, image delivery and camera teardown run on this handler's thread, so
     * camera state is only touched from that thread.
     */
    private Handler camHandler;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    private MediaCodec venc;
    /**
     * Captured from the encoder's codec-config output in encode(). sendFrame prepends it to a
     * keyframe that lacks an SPS.
     */
    private byte[] csd; // SPS+PPS, resent on keyframes

    /**
     * Creates the camera thread and defers all camera work onto it. stopCamera and flipCamera
     * later post onto the same handler.
     */
    private void startCamera() {
        camThread = new HandlerThread("sr-video-camera");
        camThread.start();
        camHandler = new Handler(camThread.getLooper());
        // Everything from here touches the camera, so it has to wait for the
        // permission grant.
        camHandler.post(this::openCameraWhenAllowed);
    }

    /** One shot from openCameraWhenAllowed - see there. */
    private boolean askedPermission = false;

    /**
     * Opens the camera once CAMERA permission is granted. Until then it reschedules itself every
     * 500 ms until it is granted or running goes false.
     */
    private void openCameraWhenAllowed() {
        // After stop(), any pending retry ends here without touching the camera.
        if (!running) return;
        // Re-checked on every attempt until the permission is granted.
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
            return;
        }
        // Ask at most once per call; after that just keep polling.
        if (ctx instanceof Activity && !askedPermission) {
            // Requests permission at most once per call, and only when ctx is an Activity. Other
            // contexts just keep polling.
            askedPermission = true;
            // Must be the Activity: Context has no requestPermissions.
            new Handler(Looper.getMainLooper()).post(() -> ((Activity) ctx)
                    .requestPermissions(new String[]{Manifest.permission.CAMERA}, 7301));
        }
        // Retries after half a second. Each retry is again bounded by the running check.
        camHandler.postDelayed(this::openCameraWhenAllowed, 500);
    }

    /**
     * Picks a camera, sizes the reader and frame rate, starts the encoder and opens the device.
     * Frames then flow to onCameraImage on the camera thread. Every failure is logged, and the
     * call then continues without local video.
     */
    @SuppressWarnings("MissingPermission")
    private void openCamera() {
        try {
            // getSystemService can return null, and any resulting exception is logged by the catch
            // at the end.
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            String chosen = null;
            // Takes the first camera whose facing matches front. If none matches, it falls back to
            // the first camera listed.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Integer face = cc.get(CameraCharacteristics.LENS_FACING);
                // The first id is kept as the fallback. It is replaced only by a facing match,
                // which also ends the search.
                if (chosen == null) chosen = id;
                if (face != null && face == (front ? CameraCharacteristics.LENS_FACING_FRONT
                        : CameraCharacteristics.LENS_FACING_BACK)) { chosen = id; break; }
            }
            // No cameras at all: nothing is opened, the encoder is never created and the call
            // stays receive-only for video.
            if (chosen == null) return;

            CameraCharacteristics cc = cm.getCameraCharacteristics(chosen);
            Integer so = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Defaults to 90 degrees when the camera does not report an orientation.
            sensorOrientation = so == null ? 90 : so;
            Integer lf = cc.get(CameraCharacteristics.LENS_FACING);
            // front is reset from the camera actually chosen. A flip to a facing the device lacks
            // therefore still describes the fallback camera correctly.
            front = lf != null && lf == CameraCharacteristics.LENS_FACING_FRONT;

            // Prefer 640x480, otherwise the smallest size that still covers W x H.
            StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Assumes the camera reports a stream configuration map. If it is absent, the null
            // dereference is caught and logged.
            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            Size size = null;
            // Example with W x H of 352x288: 640x480 wins as soon as it is seen. Otherwise the
            // sizes at least 352x288 in both dimensions compete, and the smallest area wins.
            for (Size s : sizes) {
                if (s.getWidth() == 640 && s.getHeight() == 480) { size = s; break; }
                if (s.getWidth() >= W && s.getHeight() >= H
                        && (size == null || (long) s.getWidth() * s.getHeight()
                                < (long) size.getWidth() * size.getHeight())) size = s;
            }
            // If no listed size is large enough, 640x480 is requested even though it was not
            // listed.
            if (size == null) size = new Size(640, 480);

            // Frame rate: the range with the lowest floor whose ceiling lies
            // between FPS and 30.
            Range<Integer> fpsRange = null;
            // Example with FPS 20 and ranges [15,15], [7,30], [30,30], [15,30]: the candidates are
            // [7,30], [30,30] and [15,30], and [7,30] is chosen for its lowest floor. With no
            // candidate, the camera's default range is used.
            Range<Integer>[] ranges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges != null) for (Range<Integer> r : ranges) {
                if (r.getUpper() >= FPS && r.getUpper() <= 30
                        && (fpsRange == null || r.getLower() < fpsRange.getLower())) fpsRange = r;
            }

            // Up to 3 images can be outstanding. onCameraImage uses acquireLatestImage and closes
            // each one, so the camera does not stall.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 3);
            reader.setOnImageAvailableListener(this::onCameraImage, camHandler);

            // The encoder starts before the camera opens, so the first frames can already be
            // encoded when video sending is on.
            startEncoder();

            // Captured as final for the anonymous callbacks below.
            final Range<Integer> fps = fpsRange;
            // The camera opens asynchronously. The callbacks below build a single-output session
            // on the reader's surface and then start a repeating record request.
            cm.openCamera(chosen, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice cam) {
                    camera = cam;
                    // The camera may finish opening after stop() has run, so it is closed
                    // immediately in that case.
                    if (!running) { cam.close(); return; }
                    try {
                        cam.createCaptureSession(Collections.singletonList(reader.getSurface()),
                                new CameraCaptureSession.StateCallback() {
                            @Override public void onConfigured(CameraCaptureSession s) {
                                session = s;
                                try {
                                    // The record template targets the reader only. The chosen fps
                                    // range is applied when one was found.
                                    CaptureRequest.Builder b = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                    b.addTarget(reader.getSurface());
                                    if (fps != null) b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
                                    s.setRepeatingRequest(b.build(), null, camHandler);
                                } catch (Exception e) { Log.e(TAG, "capture", e); }
                            }
                            @Override public void onConfigureFailed(CameraCaptureSession s) {
                                Log.e(TAG, "session failed");
                            }
                        }, camHandler);
                    } catch (Exception e) { Log.e(TAG, "session", e); }
                }
                // On disconnect or error the device is closed, but no reopen is attempted. Local
                // video stops until a camera switch or a new call.
                @Override public void onDisconnected(CameraDevice cam) { cam.close(); }
                @Override public void onError(CameraDevice cam, int e) { Log.e(TAG, "camera error " + e); cam.close(); }
            }, camHandler);
            Log.i(TAG, "camera " + chosen + (front ? " front" : " back") + " " + size
                    + " orientation " + sensorOrientation);
        } catch (SecurityException se) {
            Log.e(TAG, "camera permission", se);
        } catch (Exception e) {
            Log.e(TAG, "camera", e);
        }
    }

    /** Close the capture session, camera and reader, keeping the camera thread. */
    private void closeCameraOnly() {
        // Each close is in its own try so that a failing session close still lets the camera and
        // reader close. The fields are nulled afterwards so they cannot be used again.
        try { if (session != null) session.close(); } catch (Exception ignored) {}
        try { if (camera != null) camera.close(); } catch (Exception ignored) {}
        try { if (reader != null) reader.close(); } catch (Exception ignored) {}
        session = null; camera = null; reader = null;
    }

    private void stopCamera() {
        // For an audio-only call, or if begin() never started the camera, there is nothing to tear
        // down.
        if (camHandler == null) return;
        HandlerThread t = camThread;
        // Runs on the camera thread after any queued frame or reopen. The encoder is released
        // there, so it is never released in the middle of an encode() call.
        camHandler.post(() -> {
            closeCameraOnly();
            if (venc != null) { try { venc.stop(); } catch (Exception ign) {} venc.release(); venc = null; }
            // quitSafely lets already-queued messages finish before the thread exits.
            t.quitSafely();
        });
    }

    /** Swap between front and rear cameras during a live call. */
    private void flipCamera() {
        // Does nothing for audio-only calls, because the camera thread only exists when video is
        // on.
        if (camHandler == null) return;
        // Runs on the camera thread, so no frame callback can interleave with the swap.
        camHandler.post(() -> {
            closeCameraOnly();
            front = !front;
            // The orientation/mirror maps depend on the camera: force a rebuild.
            mapRot = -1;
            // The encoder is recreated by openCamera's startEncoder. The new encoder's first
            // output is then a fresh keyframe with new codec config, which replaces csd.
            if (venc != null) { try { venc.stop(); } catch (Exception ign) {} venc.release(); venc = null; }
            openCamera();
        });
    }

    /**
     * Encoder format. With {@code baseline} the Baseline profile is requested
     * explicitly; without it the encoder picks its default profile.
     */
    private MediaFormat encFormat(boolean baseline) {
        // Configured at the call size W x H, not the camera's capture size. Camera frames are
        // scaled to W x H by the maps before encoding.
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H);
        // Flexible YUV so the input can be filled through its Image planes.
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // 384 kbit/s at FPS frames per second, with a keyframe at least every 2 seconds even
        // without PLI/FIR requests.
        f.setInteger(MediaFormat.KEY_BIT_RATE, 384000);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        if (baseline) {
            f.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        }
        return f;
    }

    /** Try an explicit Baseline encoder first, then the default profile. */
    private void startEncoder() {
        // Two attempts are made: explicit Baseline first, then the encoder's default profile.
        boolean[] profiles = { true, false };
        for (boolean baseline : profiles) {
            MediaCodec e = null;
            try {
                e = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                e.configure(encFormat(baseline), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                e.start();
                venc = e;
                return;
            } catch (Exception ex) {
                Log.w(TAG, "encoder" + (baseline ? " (baseline)" : ""), ex);
                // A codec that was created but failed to configure or start is released before the
                // next attempt.
                if (e != null) e.release();
            }
        }
        // With venc null, onCameraImage keeps showing the self-view but does not encode, and
        // requestKey does nothing.
        venc = null; // no encoder on this device -> receive-only fallback
    }

    /**
     * Called from the public API, from the video RTCP thread on PLI/FIR, and from send(). Errors
     * from setParameters, for example on an encoder that has just been released, are ignored.
     */
    private void requestKey() {
        if (venc == null) return;
        try {
            Bundle b = new Bundle();
            // Asks the running encoder to make its next output a sync (key) frame.
            b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            venc.setParameters(b);
        } catch (Exception ignored) {}
    }

    /** Current device rotation in degrees (0/90/180/270). */
    @SuppressWarnings("deprecation")
    private int deviceRotation() {
        // Any failure while reading the display rotation is treated as rotation 0.
        try {
            int r = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            // Converts the Surface.ROTATION_* constant to degrees. Unknown values count as 0.
            switch (r) {
                case Surface.ROTATION_90:  return 90;
                case Surface.ROTATION_180: return 180;
                case Surface.ROTATION_270: return 270;
                default:                   return 0;
            }
        } catch (Exception e) { return 0; }
    }

    /**
     * Per-frame work: one traversal per output plane through the precomputed
     * maps, a throttled self-view, and encoding when video is being sent.
     */
    private void onCameraImage(ImageReader reader) {
        // Handles each camera frame on the camera thread. It rebuilds the maps when the key
        // changes, copies the planes to the heap, gathers the encoder frame, updates the self-view
        // at most every 66 ms and encodes when video is being sent.
        Image img;
        // acquireLatestImage discards older pending frames, so a slow handler skips frames instead
        // of falling behind.
        try { img = reader.acquireLatestImage(); } catch (Exception e) { return; }
        if (img == null) return;
        try {
            // The return still runs the finally block, so the image is closed even when a frame
            // arrives after stop().
            if (!running) return;
            final Image.Plane[] pl = img.getPlanes();
            final int sw = img.getWidth(), sh = img.getHeight();

            // Total rotation from the sensor orientation and the current device
            // rotation.
            int dev = deviceRotation();
            // Example: a front sensor at 270 with the device at 90 gives (270+90)%360 = 0. A back
            // sensor at 90 with the device at 90 gives 0. The sign of the device rotation depends
            // on facing.
            int total = front ? (sensorOrientation + dev) % 360
                              : (sensorOrientation - dev + 360) % 360;
            // The plane strides are part of the mapping, so a change in them
            // forces a rebuild too.
            final int stY = pl[0].getRowStride(), piY = pl[0].getPixelStride();
            // Chroma strides come from the U plane only. Both maps and gather use them for V as
            // well.
            final int stC = pl[1].getRowStride(), piC = pl[1].getPixelStride();
            // Any difference in rotation, capture size, plane strides or facing invalidates the
            // maps, so rotating the phone mid-call triggers a rebuild on the next frame.
            boolean changed = total != mapRot || sw != mapW || sh != mapH
                    || stY != mapYRow || piY != mapYPix || stC != mapCRow
                    || piC != mapCPix || front != mapFront;
            // The key is saved before buildMaps runs, because buildMaps reads mapYRow, mapYPix,
            // mapCRow and mapCPix for its offsets.
            if (changed) {
                mapRot = total; mapW = sw; mapH = sh;
                mapFront = front;
                mapYRow = stY; mapYPix = piY; mapCRow = stC; mapCPix = piC;
                // Maps are sized to the output W x H: one source offset per luma pixel and one per
                // 2x2 chroma block.
                mY = new int[W * H]; mC = new int[W * H / 4];
                mYm = new int[W * H]; mCm = new int[W * H / 4];
                // Two map sets are built: an unmirrored one for the encoder and a mirrored one for
                // the front camera's self-view.
                buildMaps(sw, sh, total, false, mY, mC);
                buildMaps(sw, sh, total, true, mYm, mCm);
                // The output frames are reallocated only on a rebuild, so their W*H*3/2 size is
                // fixed between rebuilds.
                enc420 = new byte[W * H * 3 / 2];
                loc420 = new byte[W * H * 3 / 2];
            }
            // Copy the three planes out ONCE, then everything else runs off these
            // heap arrays.
            yBuf = grab(pl[0].getBuffer(), yBuf);
            // The offsets in mC index into uBuf and vBuf alike, so those two copies must match the
            // U-plane layout.
            uBuf = grab(pl[1].getBuffer(), uBuf);
            vBuf = grab(pl[2].getBuffer(), vBuf);

            // One gather of this frame into the encoder layout.
            gather(enc420, mY, mC);

            // Self-view preview, at most every 66 ms. The back camera reuses the
            // encoder layout; the front one is mirrored.
            long nowMs = System.currentTimeMillis();
            // 66 ms caps the self-view at about 15 frames per second, whatever the capture rate.
            if (nowMs - lastPreview >= 66) {
                lastPreview = nowMs;
                // The front camera's self-view is gathered again through the mirrored maps. The
                // back camera copies the encoder frame instead of gathering a second time.
                if (front) gather(loc420, mYm, mCm);
                else System.arraycopy(enc420, 0, loc420, 0, enc420.length);
                frame(1, loc420, W, H);
            }
            // The camera timestamp in nanoseconds becomes microseconds for the encoder. It later
            // drives the RTP timestamp in sendFrame.
            if (sendVideo && venc != null) encode(enc420, img.getTimestamp() / 1000);
        } catch (Exception e) {
            Log.w(TAG, "frame", e);
        } finally {
            img.close();
        }
    }

    /** Copy a plane into a heap buffer, reusing last frame's buffer while it fits. */
    private static byte[] grab(java.nio.ByteBuffer buf, byte[] reuse) {
        // rewind starts the copy from the plane's first byte, so offsets from the maps index into
        // the copy exactly as into the plane.
        buf.rewind();
        int n = buf.remaining();
        // The previous array is reused when it is long enough, even if longer. The extra tail is
        // stale but never read through the maps.
        byte[] b = reuse != null && reuse.length >= n ? reuse : new byte[n];
        buf.get(b, 0, n);
        return b;
    }

    /** Gather three source planes into one W x H I420 frame via the maps. */
    private void gather(byte[] dst, int[] my, int[] mc) {
        // ay is the luma sample count and ac the count per chroma plane. For example, 352x288
        // gives ay = 101376 and ac = 25344.
        int ay = W * H, ac = ay / 4;
        // Every output byte is a single table lookup. All the scaling, cropping, rotation and
        // mirroring lives in the map.
        for (int i = 0; i < ay; i++) dst[i] = yBuf[my[i]];
        // U and V share each chroma offset. They are written to the U and V sections that follow
        // the Y section.
        for (int i = 0; i < ac; i++) {
            int k = mc[i];
            dst[ay + i] = uBuf[k];
            dst[ay + ac + i] = vBuf[k];
        }
    }

    /**
     * Precompute, for each output pixel, its offset in the Y plane and in the
     * chroma planes. The rotated sensor frame is scaled to fill the W x H
     * output, centre-cropped to the output aspect, optionally mirrored.
     */
    private void buildMaps(int sw, int sh, int rot, boolean mirror, int[] outY, int[] outC) {
        // "Rotated frame" = the frame as the device sees it after rotating.
        int rw = (rot % 180 == 0) ? sw : sh;
        // rw x rh is the frame after rotation. At 90 or 270 degrees the sensor's width and height
        // swap.
        int rh = (rot % 180 == 0) ? sh : sw;
        // Largest scale that stays inside the rotated frame on both axes; the
        // longer axis is centre-cropped.
        double scale = Math.min((double) rw / W, (double) rh / H);
        // Example: a 640x480 sensor at 90 degrees with 352x288 output gives rw=480, rh=640, scale
        // = min(1.364, 2.222) = 1.364, offX = 0 and offY = (640 - 392.7)/2 = 123.6. The image is
        // cropped top and bottom.
        double offX = (rw - W * scale) / 2.0, offY = (rh - H * scale) / 2.0;
        for (int oy = 0; oy < H; oy++) {
            for (int ox = 0; ox < W; ox++) {
                // Samples the centre of each output pixel, hence the +0.5, in rotated-frame
                // coordinates. When mirroring, the x order of the output row is reversed.
                int rx = (int) (((mirror ? (W - 1 - ox) : ox) + 0.5) * scale + offX);
                int ry = (int) ((oy + 0.5) * scale + offY);
                // Inverse rotation: which SENSOR column/row feeds rotated (rx, ry).
                int sx, sy;
                // Maps rotated-frame coordinates back to the sensor. For example, at 90 degrees
                // the rotated point (rx, ry) comes from sensor column ry and row rw-1-rx.
                switch (rot) {
                    case 90:  sx = ry; sy = rw - 1 - rx; break;
                    case 180: sx = rw - 1 - rx; sy = rh - 1 - ry; break;
                    case 270: sx = rh - 1 - ry; sy = rx; break;
                    default:  sx = rx; sy = ry; break;
                }
                // Clamps to the sensor edges so that rounding at the borders can never index
                // outside the plane.
                if (sx < 0) sx = 0;
                if (sx >= sw) sx = sw - 1;
                if (sy < 0) sy = 0;
                if (sy >= sh) sy = sh - 1;
                // Stored as a byte offset in the Y plane using the strides saved in the map key.
                outY[oy * W + ox] = sy * mapYRow + sx * mapYPix;
            }
        }
        // Chroma works on a half-resolution grid. Each output chroma sample samples the centre of
        // its 2x2 luma block, at (2*ox+1, 2*oy+1) before scaling.
        for (int oy = 0; oy < H / 2; oy++) {
            for (int ox = 0; ox < W / 2; ox++) {
                // Mirroring reverses the chroma column order across the W/2 columns.
                int rx = (int) (((mirror ? (W / 2 - 1 - ox) : ox) * 2 + 1) * scale + offX);
                int ry = (int) ((oy * 2 + 1) * scale + offY);
                int sx, sy;
                switch (rot) {
                    case 90:  sx = ry; sy = rw - 1 - rx; break;
                    case 180: sx = rw - 1 - rx; sy = rh - 1 - ry; break;
                    case 270: sx = rh - 1 - ry; sy = rx; break;
                    default:  sx = rx; sy = ry; break;
                }
                if (sx < 0) sx = 0;
                if (sx >= sw) sx = sw - 1;
                if (sy < 0) sy = 0;
                if (sy >= sh) sy = sh - 1;
                // Sensor coordinates are halved to reach the subsampled chroma plane, then turned
                // into a byte offset with the chroma row and pixel strides.
                outC[oy * (W / 2) + ox] = (sy / 2) * mapCRow + (sx / 2) * mapCPix;
            }
        }
    }

    /**
     * Feeds one I420 frame to the encoder and drains all ready output on the camera thread. Codec
     * config is kept as csd, and every other output goes to sendFrame with its keyframe flag and
     * timestamp.
     */
    private void encode(byte[] i420, long tsUs) {
        MediaCodec e = venc;
        // A zero timeout: if the encoder has no free input buffer, this frame is dropped without
        // waiting.
        int ix = e.dequeueInputBuffer(0);
        if (ix >= 0) {
            Image in = null;
            // getInputImage can throw or return null. Both cases take the NV12 buffer path below.
            try { in = e.getInputImage(ix); } catch (Exception ign) {}
            if (in != null) {
                // Write straight into the input image's own planes.
                Image.Plane[] op = in.getPlanes();
                // Each plane is written through the input image's own strides. The same I420
                // layout works whether the encoder's chroma is planar or interleaved.
                putPlane(op[0], i420, 0, W, H);
                putPlane(op[1], i420, W * H, W / 2, H / 2);
                putPlane(op[2], i420, W * H + W * H / 4, W / 2, H / 2);
                // The queued size is the nominal I420 size, W*H*3/2.
                e.queueInputBuffer(ix, 0, W * H * 3 / 2, tsUs, 0);
            } else {
                // No input image: fall back to NV12 (interleaved U/V) in the buffer.
                java.nio.ByteBuffer ib = e.getInputBuffer(ix);
                // Fallback layout: the full Y plane, then U and V bytes alternating per chroma
                // sample, which is NV12 order.
                ib.clear();
                ib.put(i420, 0, W * H);
                int ac = W * H / 4;
                // For example, at 352x288, i420[101376 + i] (U) and i420[126720 + i] (V) go in
                // adjacent bytes after the 101376 Y bytes.
                for (int i = 0; i < ac; i++) { ib.put(i420[W * H + i]); ib.put(i420[W * H + ac + i]); }
                e.queueInputBuffer(ix, 0, W * H * 3 / 2, tsUs, 0);
            }
        }
        // Output is drained completely without waiting, so encoded frames are sent in the same
        // callback in which they appear.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (;;) {
            int ox = e.dequeueOutputBuffer(info, 0);
            if (ox < 0) break;
            java.nio.ByteBuffer ob = e.getOutputBuffer(ox);
            // A fresh array per output buffer, because sendFrame keeps references in the resend
            // ring.
            byte[] unit = new byte[info.size];
            ob.position(info.offset);
            ob.get(unit);
            e.releaseOutputBuffer(ox, false);
            // Codec-config output is stored and not sent. The next keyframe carries it if that
            // keyframe lacks an SPS.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) { csd = unit; continue; }
            // The keyframe flag lets sendFrame decide whether to prepend csd. The presentation
            // time is the microsecond value passed at queue time.
            sendFrame(unit, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0, info.presentationTimeUs);
        }
    }

    /**
     * Copy a packed w x h plane from {@code src} (offset {@code off}) into an
     * encoder-input plane, honouring the plane's row/pixel strides.
     */
    private static void putPlane(Image.Plane plane, byte[] src, int off, int w, int h) {
        // Writes a packed w x h plane from src at off into the encoder's plane, starting at the
        // plane's first byte.
        java.nio.ByteBuffer b = plane.getBuffer();
        int rs = plane.getRowStride(), ps = plane.getPixelStride();
        for (int row = 0; row < h; row++) {
            if (ps == 1) {
                // Contiguous plane: each row is placed at row*rowStride and written in one bulk
                // put.
                b.position(row * rs);
                b.put(src, off + row * w, w);
            } else {
                // Interleaved plane: absolute puts at the pixel stride. U and V bytes land in
                // their shared buffer at the positions the encoder expects.
                int dst = row * rs;
                // Absolute puts leave the buffer position alone, so each row's start is computed
                // from the row index and stride alone.
                for (int col = 0; col < w; col++) b.put(dst + col * ps, src[off + row * w + col]);
            }
        }
    }

    /**
     * Packetizes one encoded frame: splits it into NAL units, prepends SPS/PPS to keyframes that
     * lack an SPS, fragments each NAL into payloads and sends each as an RTP packet, keeping every
     * packet in the resend ring.
     */
    private void sendFrame(byte[] unit, boolean key, long tsUs) {
        // One capture timestamp per frame, used by every packet: it is the identity
        // of the frame, and two different ones for the fragments of one frame tear
        // it at the depacketizer.
        long ts = (tsBase + 9 * tsUs / 100) & 0xffffffffL;

        // Prepend SPS/PPS on key frames if the encoder did not already.
        List<byte[]> nals = RtpCodec.splitAnnexB(unit, 0, unit.length);
        // This only applies once csd exists. A keyframe that arrives before any codec-config
        // output is sent as is.
        if (key && csd != null) {
            boolean haveSps = false;
            // NAL type 7 in the low 5 bits of the first byte is an SPS in H.264.
            for (byte[] n : nals) if ((n[0] & 0x1f) == 7) haveSps = true;
            if (!haveSps) {
                List<byte[]> withCsd = RtpCodec.splitAnnexB(csd, 0, csd.length);
                withCsd.addAll(nals);
                nals = withCsd;
            }
        }
        // A first pass counts the total packets, so the marker bit can be placed on the last
        // packet of the whole frame across all NAL units.
        int total = 0;
        for (byte[] n : nals) total += RtpCodec.packetizeNal(n).size();
        int idx = 0;
        boolean first = true;
        for (byte[] nal : nals) {
            for (byte[] payload : RtpCodec.packetizeNal(nal)) {
                idx++;
                // Only the final packet of the frame carries the marker. Earlier packets leave it
                // clear.
                boolean marker = idx == total;
                // The transport-wide number advances once per packet and wraps at 16 bits.
                int tw = (twSeq++) & 0xffff;
                // The first packet of each frame gets the longer extension and later fragments the
                // shorter one. Both carry tw in their last two bytes, high byte first.
                byte[] ext = first
                        ? new byte[]{(byte) 0xea, 0x01, 0, 0, 0x05, 0x02,
                                     (byte) (tw >> 8), (byte) tw}
                        : new byte[]{0x05, 0x02, (byte) (tw >> 8), (byte) tw};
                first = false;
                // Indexed by SEQUENCE: NACKs carry seqs, not timestamps.
                int seq = (vSeq++) & 0xffff;
                // All packets of the frame share the same 90 kHz timestamp ts. Only the sequence
                // number and extension differ between them.
                byte[] pkt = RtpCodec.packet(RtpCodec.PT_VIDEO, marker, seq, ts, vSsrc,
                                             ext, payload, 0, payload.length);
                // The packet is stored before sending, so a NACK arriving right after the send can
                // already find it.
                vRing[seq & (RING - 1)] = pkt;
                sendTo(vSock[0], pkt, relayV);
                vSent++;
                vOctets += payload.length;
            }
        }
        // The video sender report in timer() pairs this last timestamp with the current NTP time.
        vLastTs = ts;
    }

    // Capture-clock base: random per session, like any real sender. A frame is
    // one timestamp; several fragments of it must share it or the far end tears
    // the frame apart at the depacketizer.
    private long tsBase = new java.util.Random().nextInt(Integer.MAX_VALUE);
}
