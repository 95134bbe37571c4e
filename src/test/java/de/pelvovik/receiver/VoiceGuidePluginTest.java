/*
 * Robolectric tests that drive VoiceGuidePlugin through the JavaScript bridge, as the web app
 * does. post hands a JSON message to the androidBridge interface. await runs the main looper and
 * collects each script the bridge evaluates on the web view. expect matches a reply by its call
 * id. UDP datagrams sent to loopback port 5004 play the transmitter that AudioStreamer listens to,
 * so each test feeds audio, mute, command and analytics packets and then waits for the events
 * registered in listen. State shared across these steps is the scripts list, which await consumes,
 * and the callbackId counter.
 */
package de.pelvovik.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.*;
import android.provider.Settings;
import android.view.WindowManager;

import at.coderabbit.voiceguidesdk.*;

import com.getcapacitor.MessageHandler;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class VoiceGuidePluginTest {
    /**
     * setup() runs the activity through create, start and resume, so the bridge and plugin exist
     * before any test runs; JUnit builds a new test instance per test, so each test gets a fresh
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    /**
     * The tests set SSID and RSSI on this object and rely on WifiManager handing the same WifiInfo
     * to the code under test.
     */
    private final ShadowWifiInfo wifi = shadowOf(activity.getSystemService(WifiManager.class).getConnectionInfo());
    private final List<String> scripts = new ArrayList<>();
    /**
     * expect pre-increments this, so the first call of each test, the getState in listen, uses
     * 'call1'.
     */
    private int callbackId;

    /** Events come with their names as callbackId. */
    @Before
    public void listen() throws Exception {
        // Events are registered under their own names, and call replies use ids starting with
        // call, so await can find an event by searching for its quoted name, e.g. 'audioMuted'.
        for (String event : new String[] {"firstAudioPackageReceived", "noAudioPackagesReceivedSince5Seconds", "audioMuted",
                "audioUnmuted", "audioInterruptionBegan", "audioInterruptionEnd", "audioServerDiscovered",
                "serverCommandReceived", "notifyAnalyticsRecords"}) {
            post(event, "addListener", "eventName:'" + event + "'");
        }
        // Before any datagram arrives the state must be NO_AUDIO.
        expect("getState", "", "'NO_AUDIO'");
    }

    /** Frees the port and drops the observers that outlive the activity. */
    @After
    public void stop() throws Exception {
        // Returns only after the listener thread has ended, because stop joins it.
        activity.getAudioStreamerSdk().stopStream();
        ((List<?>) ReflectionHelpers.getStaticField(AudioEventDispatcher.class, "observers")).clear();
    }

    /**
     * The message uses single quotes, and options is inserted raw, so callers pass text such as
     * enabled:true or channelId:2.
     */
    private void post(String callbackId, String method, String options) {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{callbackId:'" + callbackId
                + "',pluginId:'VoiceGuidePlugin',methodName:'" + method + "',options:{" + options + "}}");
    }

    /**
     * answer is only a substring check, so "" accepts any reply, as used for methods that return
     * nothing.
     */
    private void expect(String method, String options, String answer) throws Exception {
        post("call" + ++callbackId, method, options);
        assertTrue(await("'call" + callbackId + "'").contains(answer));
    }

    /** Runs the main looper until a script to the web view (quotes made single) holds the text. */
    private String await(String text) throws Exception {
        // Up to 250 rounds with 20 ms sleeps, about 5 s of wall time, give the UDP listener thread
        // time to post its events between rounds.
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            // Tasks run one at a time, and a script is recorded whenever the last evaluated one
            // changes, since one idle pass can evaluate several replies and only the last would be
            // visible afterwards.
            for (var looper = shadowOf(Looper.getMainLooper()); !looper.isIdle(); ) {
                String last = webView.getLastEvaluatedJavascript();
                looper.runOneTask();
                // Double quotes become single, so callers write expected text without escaping,
                // e.g. 'muted':true.
                if (webView.getLastEvaluatedJavascript() != last) scripts.add(webView.getLastEvaluatedJavascript().replace('"', '\''));
            }
            // The match is removed so that a later await for the same text needs a new script;
            // returning right after the removal ends the iteration over the changed list.
            for (String script : scripts) if (script.contains(text) && scripts.remove(script)) return script;
        }
        // Fails with the awaited text as the message.
        throw new AssertionError(text);
    }

    /**
     * Each string becomes one datagram whose first char is its kind; e.g. "A\0\1\2" is audio on
     * channel 0 carrying the PCM bytes 1 and 2.
     */
    private static void send(String... datagrams) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String data : datagrams) socket.send(new DatagramPacket(data.getBytes(), data.length(), InetAddress.getLoopbackAddress(), 5004));
        }
    }

    @Test
    public void startLoadsThePluginWhichStartsTheServiceAndTheStream() throws Exception {
        // setup has already loaded the plugin, so AudioStreamerService must be the next started
        // service.
        assertEquals(AudioStreamerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        expect("isDisplayWakeLockEnabled", "", "'isDisplayWakeLockEnabled':'false'");
        // Channel 0 is the channel in use before any setChannelId, so one audio packet is enough
        // for firstAudioPackageReceived.
        send("A\0\1\2");
        await("'firstAudioPackageReceived'");
    }

    @Test
    public void wakeLockAndUiAnalyticsAnswerAsSetAndDeviceIdStays() throws Exception {
        // Setting true and then false shows that each setter changes the answer, rather than the
        // answer being a default.
        for (boolean on : new boolean[] {true, false}) {
            expect("enableDisplayWakeLock", "enabled:" + on, "");
            expect("isDisplayWakeLockEnabled", "", "'isDisplayWakeLockEnabled':'" + on + "'");
            // The wake lock must also set or clear FLAG_KEEP_SCREEN_ON on the window.
            assertEquals(on, (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            expect("setUiAnalyticsEnabled", "enabled:" + on, "");
            expect("isAnalyticsEnabled", "", "'isAnalyticsEnabled':'" + on + "'");
            // The id must equal AudioStreamerService.id in both rounds, so it stays the same.
            expect("getDeviceId", "", "'id':'" + AudioStreamerService.id(activity) + "'");
        }
    }

    @Test
    public void settingsPanelsOpenAndLocalNetworkAlertResolves() throws Exception {
        expect("openWifiSettings", "", "");
        // Each settings panel is checked by the action of the next started activity.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
        expect("openInternetSettings", "", "");
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(activity).getNextStartedActivity().getAction());
        // There is no panel to check here, so the reply only has to report success true.
        expect("showLocalNetworkAlert", "", "'success':true");
    }

    @Test
    public void guidesAudioDrivesStateAndEventsWhileStreamingOnTheChosenChannel() throws Exception {
        expect("isMuted", "", "'muted':false");
        send("A\0\1\2");
        await("'firstAudioPackageReceived'");
        expect("getState", "", "'PLAYING'");
        send("M");
        await("'audioMuted'");
        expect("getState", "", "'MUTED'");
        expect("isMuted", "", "'muted':true");
        send("U");
        await("'audioUnmuted'");
        expect("getState", "", "'PLAYING'");
        // Advancing the clock 5 s runs the silence task that AudioStreamer posts 5000 ms after the
        // last audio packet.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        await("'noAudioPackagesReceivedSince5Seconds'");
        expect("stopStream", "", "");
        assertEquals(AudioStreamerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Sent while the stream is stopped, this packet reaches no socket, so it cannot count as
        // audio.
        send("A\0\1\2");
        expect("startStream", "", "");
        expect("setChannelId", "channelId:2", "");
        // After the switch to channel 2, channel 0 audio is ignored. The command is sent behind
        // it, so once serverCommandReceived arrives the audio packet has been handled, and the
        // state must still be NO_AUDIO.
        send("A\0\1\2", "Cmark");
        await("'serverCommandReceived'");
        expect("getState", "", "'NO_AUDIO'");
        // Channel byte 2 now matches, so audio starts playing again.
        send("A\2\1\2");
        await("'firstAudioPackageReceived'");
    }

    @Test
    public void eventsOfThePhoneAndTheGuideReachTheWebSide() throws Exception {
        // The listener is the one AudioStreamer registered with its focus request on start; a
        // transient loss is negative and so begins an interruption.
        var focus = shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await("'audioInterruptionBegan'");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await("'audioInterruptionEnd'");
        // The duplicate name must yield only one discovery. The command follows it, so awaiting
        // the command shows both names were handled.
        send("SGuide", "SGuide", "CNext stop");
        assertTrue(await("'payload':'Next stop'").contains("'serverCommandReceived'"));
        assertTrue(await("'payload':'Guide'").contains("'audioServerDiscovered'"));
        // The one discovery script was consumed above, so any script still naming Guide would be a
        // second discovery.
        assertTrue(scripts.stream().noneMatch(script -> script.contains("Guide")));
        // The SSID contains a single quote so the test checks escaping in the event sent to the
        // window.
        wifi.setSSID("Mu'seum");
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        // Expects a VoiceGuide_ConnectionChanged window event whose data is the WifiState JSON as
        // a string; because await swaps quotes, its escaped double quotes appear as \\'.
        await("''VoiceGuide_ConnectionChanged'', 'window', { 'data': '{\\'ssid\\':\\'Mu'seum\\',\\'connected\\':true}' })");
    }

    @Test
    public void fileAnalyticsRecordsRssiBatteryAndBluetoothChanges() throws Exception {
        wifi.setRssi(-50);
        expect("setUiAnalyticsEnabled", "enabled:true", "");
        // Turning file analytics on must record the current RSSI of -50 at once; the UI gets it
        // too because UI analytics is on.
        send("F1");
        assertTrue(await("\\'rssi\\'").contains("'notifyAnalyticsRecords'"));
        Intent rssi = new Intent(WifiManager.RSSI_CHANGED_ACTION);
        wifi.setRssi(-55);
        // This -55 change comes before any audio, and the expected log has no -55 entry.
        activity.sendBroadcast(rssi);
        send("A\0\1\2");
        await("'firstAudioPackageReceived'");
        wifi.setRssi(-60);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 1).putExtra(BatteryManager.EXTRA_SCALE, 3);
        // RSSI -60 and the battery level 1 of scale 3 are each broadcast twice but logged once.
        // The battery share is computed in float, 33.333332, so widened to double it prints as
        // 33.33333206176758.
        for (Intent change : new Intent[] {rssi, rssi, battery, battery}) activity.sendBroadcast(change);
        for (int state : new int[] {BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
            // Running the receivers here keeps the records in broadcast order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // F0 twice turns file analytics off, and the trailing command shows both packets were
        // handled.
        send("F0", "F0", "Cmark");
        await("'serverCommandReceived'");
        // With file analytics off, no receiver whose class name starts with the plugin's, such as
        // its nested classes, may still be registered.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver.getClass().getName().startsWith(VoiceGuidePlugin.class.getName())));
        String records = String.join(",", Files.readAllLines(Paths.get(activity.getFilesDir().getPath(), "analytics.log")));
        // The regex reduces each JSON line in analytics.log to "kind value" and drops the time,
        // e.g. {"kind":"rssi","value":-50,"time":…} becomes rssi -50. TURNING_ON adds no record;
        // only the final bluetooth true does.
        assertEquals("rssi -50,bluetooth false,rssi -60,battery 33.33333206176758,bluetooth true",
                records.replaceAll("\\{\"kind\":\"(\\w+)\",\"value\":([^,]+),\"time\":\\d+}", "$1 $2"));
    }
}
