// Stand-in for the vendor's SDK, see README.md. The link to the transmitter: UDP on the port that
// the property voiceguide.port names, else 5004. A datagram's first byte says what it is: 'A', a
// channel byte, then 16-bit mono PCM at 16 kHz: audio. 'S' then a name: a transmitter. 'C' then
// text: a command. 'M' / 'U': mute / unmute. 'F' then '1' / '0': file analytics on / off.
package at.coderabbit.voiceguidesdk;

import static at.coderabbit.voiceguidesdk.AudioEventDispatcher.main;
import static at.coderabbit.voiceguidesdk.AudioEventDispatcher.tell;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.WindowManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Set;

public class AudioStreamer implements AudioManager.OnAudioFocusChangeListener {
    static Activity activity;
    static String writeablePath;
    private static volatile boolean displayWakeLock, uiAnalytics, fileAnalytics;

    private final Set<String> servers = new HashSet<>();
    private final Runnable silence = () -> {
        playing = false;
        tell(l -> l.noAudioPackagesReceivedSince(5));
    };
    volatile int channelId;
    private volatile boolean muted, playing;
    private DatagramSocket socket;
    private Thread listener;
    private AudioTrack track;

    public static void enableLocationServices(boolean enabled) {
        // needs no location
    }

    public static void enableDisplayWakeLock(boolean enabled) {
        displayWakeLock = enabled;
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        if (activity != null) activity.runOnUiThread(() -> activity.getWindow().setFlags(enabled ? keepOn : 0, keepOn));
    }

    public static boolean isDisplayWakeLockEnabled() {
        return displayWakeLock;
    }

    public static void setUiAnalyticsEnabled(boolean enabled) {
        uiAnalytics = enabled;
    }

    public static boolean isAnalyticsEnabled() {
        return uiAnalytics || fileAnalytics;
    }

    public static void addAnalyticsRecordForRssi(int rssi) {
        record("rssi", rssi);
    }

    public static void addAnalyticsRecordBattery(double level) {
        record("battery", level);
    }

    public static void addAnalyticsRecordForBluetooth(boolean enabled) {
        record("bluetooth", enabled);
    }

    private static void record(String kind, Object value) {
        String json = "{\"kind\":\"" + kind + "\",\"value\":" + value + ",\"time\":" + System.currentTimeMillis() + "}";
        if (fileAnalytics) {
            try (FileWriter log = new FileWriter(writeablePath + "/analytics.log", true)) {
                log.write(json + "\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (uiAnalytics) tell(l -> l.notifyAnalyticsRecords("[" + json + "]"));
    }

    public boolean isAudioMuted() {
        return muted;
    }

    synchronized void start() {
        if (socket != null) return;
        try {
            socket = new DatagramSocket(Integer.getInteger("voiceguide.port", 5004));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM);
        track.play();
        activity.getSystemService(AudioManager.class).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        DatagramSocket link = socket;
        listener = new Thread(() -> listen(link));
        listener.start();
    }

    synchronized void stop() {
        if (socket == null) return;
        socket.close();
        socket = null;
        try {
            listener.join(); // until the port is free
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        track.release();
        activity.getSystemService(AudioManager.class).abandonAudioFocus(this);
        main.removeCallbacks(silence);
        playing = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            tell(l -> l.audioInterruptionEnd());
        } else if (focusChange < 0) {
            tell(l -> l.audioInterruptionBegan());
        }
    }

    private void listen(DatagramSocket link) {
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                link.receive(packet);
                byte[] data = packet.getData();
                String text = new String(data, 1, packet.getLength() - 1);
                if (data[0] == 'A' && data[1] == channelId) {
                    if (!muted) track.write(data, 2, packet.getLength() - 2);
                    main.post(this::audioArrived);
                } else if (data[0] == 'S' && servers.add(text)) {
                    tell(l -> l.notifyServerDiscovered(text));
                } else if (data[0] == 'C') {
                    tell(l -> l.notifyServerCommandReceived(text));
                } else if ((data[0] == 'M' || data[0] == 'U') && muted != (data[0] == 'M')) {
                    boolean mute = muted = !muted;
                    tell(l -> l.notifyMuteStateChange(mute));
                } else if (data[0] == 'F') {
                    boolean on = fileAnalytics = text.equals("1");
                    tell(l -> l.notifyFileAnalyticsEnabled(on));
                }
            }
        } catch (IOException closed) {
            // stop() closed the link
        }
    }

    private void audioArrived() {
        main.removeCallbacks(silence);
        main.postDelayed(silence, 5000);
        if (playing) return;
        playing = true;
        tell(l -> l.firstAudioPackageReceived());
    }
}
