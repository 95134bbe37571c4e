/*
 * Connects an audio streaming SDK to a Capacitor web layer. load registers this plugin as the
 * SDK's listener and starts the service and stream. Plugin methods let JavaScript control the wake
 * lock, analytics, streaming and channel, and open system settings. SDK callbacks update a
 * three-value playback state and go to listeners as named events. While the SDK reports file
 * analytics enabled, receivers for Wi-Fi signal, battery level and Bluetooth state are registered
 * on MainActivity.Instance and turn their readings into analytics records.
 */
package de.pelvovik.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import at.coderabbit.voiceguidesdk.AudioEventDispatcher;
import at.coderabbit.voiceguidesdk.AudioStreamer;
import at.coderabbit.voiceguidesdk.AudioStreamerSdk;
import at.coderabbit.voiceguidesdk.AudioStreamerService;
import at.coderabbit.voiceguidesdk.ServerInfo;
import at.coderabbit.voiceguidesdk.wifihugger.IWifiCommandController;
import at.coderabbit.voiceguidesdk.wifihugger.WifiState;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/**
 * Registered with Capacitor under this name. It takes both the SDK's Wi-Fi controller callbacks
 * and its audio event callbacks.
 */
@CapacitorPlugin(name = "VoiceGuidePlugin")
public class VoiceGuidePlugin extends Plugin implements IWifiCommandController, AudioEventDispatcher.AudioEventListener {

    /**
     * Taken from MainActivity.Instance in load, so every plugin method that uses it depends on
     * load having run.
     */
    private AudioStreamerSdk audioSdk;
    /**
     * Owned by this plugin; load registers the plugin as its observer.
     */
    private AudioEventDispatcher dispatcher = new AudioEventDispatcher();
    /**
     * Starts at -1, which a normal percentage reading never equals, so the first real battery
     * reading is recorded.
     */
    private double lastBatteryVal = -1;
    /**
     * Starts far below any real dBm value, so the first RSSI reading counts as a change.
     */
    private int lastRssi = -10000;
    /**
     * Tracks whether the three receivers are currently registered, so registering and
     * unregistering happen only on an actual transition.
     */
    private boolean broadcastWatchesEnabled = false;
    private ServerInfo[] serverInfos;

    /**
     * Playback state as reported to JavaScript by getState; only SDK callbacks change it.
     */
    enum VC_STATE {
        PLAYING,
        MUTED,
        NO_AUDIO
    }

    /**
     * Starts as NO_AUDIO, so the RSSI receiver records nothing until the first audio package
     * arrives.
     */
    private VC_STATE state = VC_STATE.NO_AUDIO;

    private final BroadcastReceiver mRSSIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Signal strength is recorded only while audio is playing or muted.
            if (state == VC_STATE.NO_AUDIO) return;

            // The RSSI is read from the current connection info, not from the intent's extras.
            int rssi = wifiMgr.getConnectionInfo().getRssi();

            // Only changes are recorded: readings of -60, -60, -58 produce records for -60 and
            // -58.
            if (AudioStreamer.isAnalyticsEnabled() && lastRssi != rssi) {
                AudioStreamer.addAnalyticsRecordForRssi(rssi);
                lastRssi = rssi;
            }
        }
    };

    private final BroadcastReceiver mBatteryLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The product is cast to float before dividing, so the division is not truncated:
            // level 45 with scale 200 gives 4500.0 / 200 = 22.5.
            double bval = (float) (100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Deduplicated like RSSI, but without a check on playback state.
            if (AudioStreamer.isAnalyticsEnabled() && lastBatteryVal != bval) {
                AudioStreamer.addAnalyticsRecordBattery(bval);
                lastBatteryVal = bval;
            }
        }
    };

    private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Transitional states such as turning on or off are skipped, so each completed
                // toggle gives one record. The adapter is queried instead of the intent extras.
                if (btAdapter.getState() == BluetoothAdapter.STATE_ON || btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    AudioStreamer.addAnalyticsRecordForBluetooth(btAdapter.isEnabled());
                }
            }
        }
    };

    final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * A field initializer, so MainActivity.Instance must already exist when Capacitor constructs
     * the plugin.
     */
    final WifiManager wifiMgr = (WifiManager) MainActivity.Instance.getSystemService(Context.WIFI_SERVICE);

    @Override
    public void load() {
        AudioStreamer.enableLocationServices(false);

        // From Android 10 (Q) the display wake lock starts off; on older versions the SDK's own
        // default is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AudioStreamer.enableDisplayWakeLock(false);
        }

        audioSdk = MainActivity.Instance.getAudioStreamerSdk();
        dispatcher.registerObserver(this);

        // The writeable path is set before initialize, and the service starts before the stream,
        // the same order startStream uses.
        audioSdk.setWriteablePath(this.getContext().getFilesDir().getAbsolutePath());
        audioSdk.initialize(this.getActivity(), this);
        audioSdk.startService();
        audioSdk.startStream();
    }

    private void enableBroadcastWatches(boolean enabled) {
        // A repeated call with the same value returns early, so no receiver is registered twice or
        // unregistered while not registered.
        if (broadcastWatchesEnabled == enabled) return;
        broadcastWatchesEnabled = enabled;
        if (enabled) {

            // The receivers are registered on the activity, not the plugin context, so they are
            // unregistered from the same activity below.
            MainActivity.Instance.registerReceiver(mRSSIReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level arrives at
            // registration and no initial battery record is needed here.
            MainActivity.Instance.registerReceiver(mBatteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            MainActivity.Instance.registerReceiver(mBtReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            // The receivers fire only on changes, so initial RSSI and Bluetooth records are sent
            // at once. This RSSI record ignores the playback state. Failures are swallowed so the
            // registration stays in place.
            try {
                int rssi = wifiMgr.getConnectionInfo().getRssi();
                AudioStreamer.addAnalyticsRecordForRssi(rssi);
                lastRssi = rssi;
            } catch (Exception ex) {
                // ignore any error
            }

            try {
                AudioStreamer.addAnalyticsRecordForBluetooth(btAdapter.isEnabled());
            } catch (Exception ex) {
                // ignore any error
            }
        } else {
            MainActivity.Instance.unregisterReceiver(mRSSIReceiver);
            MainActivity.Instance.unregisterReceiver(mBatteryLevelReceiver);
            MainActivity.Instance.unregisterReceiver(mBtReceiver);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters the receivers if they are registered; otherwise the guard makes this a
        // no-op.
        enableBroadcastWatches(false);
    }

    @PluginMethod
    public void enableDisplayWakeLock(PluginCall call) {
        boolean enableWakeLock = call.getBoolean("enabled");
        AudioStreamer.enableDisplayWakeLock(enableWakeLock);
        call.resolve();
    }

    @PluginMethod
    public void isDisplayWakeLockEnabled(PluginCall call) {
        JSObject ret = new JSObject();
        // The value goes out as the string "true" or "false", not a JSON boolean, so JavaScript
        // must compare strings.
        ret.put("isDisplayWakeLockEnabled", AudioStreamer.isDisplayWakeLockEnabled() ? "true" : "false");
        call.resolve(ret);
    }

    @PluginMethod
    public void setUiAnalyticsEnabled(PluginCall call) {
        boolean enableUiAnalytics = call.getBoolean("enabled");
        AudioStreamer.setUiAnalyticsEnabled(enableUiAnalytics);
        call.resolve();
    }

    @PluginMethod
    public void getDeviceId(PluginCall call) {
        JSObject ret = new JSObject();
        // The identifier comes from the SDK's service class, using this plugin's context.
        ret.put("id", AudioStreamerService.id(this.getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void isAnalyticsEnabled(PluginCall call) {
        JSObject ret = new JSObject();
        // Also returned as a string, like isDisplayWakeLockEnabled.
        ret.put("isAnalyticsEnabled", AudioStreamer.isAnalyticsEnabled() ? "true" : "false");
        call.resolve(ret);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("state", state);
        call.resolve(ret);
    }

    @PluginMethod
    public void openWifiSettings(PluginCall call) {
        final Intent intent = new Intent();
        // On Android 10 and later a settings panel opens over the app; older versions open the
        // full Wi-Fi settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.setAction(Settings.Panel.ACTION_WIFI);
        } else {
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
        }

        this.getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void openInternetSettings(PluginCall call) {
        final Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.setAction(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
        } else {
            // Older versions have no connectivity panel, so they fall back to the Wi-Fi settings
            // screen.
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
        }

        this.getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void startStream(PluginCall call) {
        // The same start order as load: the service first, then the stream.
        audioSdk.startService();
        audioSdk.startStream();
        call.resolve();
    }

    @PluginMethod
    public void stopStream(PluginCall call) {
        // The service is stopped before the stream.
        audioSdk.stopService();
        audioSdk.stopStream();
        call.resolve();
    }

    @PluginMethod
    public void showLocalNetworkAlert(PluginCall call) {
        // noop on android
        call.resolve();
    }

    @PluginMethod
    public void setChannelId(PluginCall call) {
        // The channel number is passed to the SDK unchanged.
        Integer channelId = call.getInt("channelId");

        audioSdk.setChannelId(channelId);
        call.resolve();
    }

    @Override
    public void noAudioPackagesReceivedSince(float seconds) {
        // Setting NO_AUDIO stops RSSI recording. The event name is fixed, and the seconds value is
        // not sent to listeners.
        state = VC_STATE.NO_AUDIO;
        notifyListeners("noAudioPackagesReceivedSince5Seconds", new JSObject());
    }

    @PluginMethod
    public void isMuted(PluginCall call) {
        JSObject ret = new JSObject();
        // Asks the SDK's streamer directly instead of reading the state field.
        ret.put("muted", audioSdk.getAudioStreamer().isAudioMuted());
        call.resolve(ret);
    }

    @Override
    public void firstAudioPackageReceived() {
        // Moving to PLAYING turns RSSI recording back on.
        state = VC_STATE.PLAYING;
        notifyListeners("firstAudioPackageReceived", new JSObject());
    }

    @Override
    public void audioInterruptionBegan() {
        // Interruptions are forwarded without changing the playback state.
        notifyListeners("audioInterruptionBegan", new JSObject());
    }

    @Override
    public void audioInterruptionEnd() {
        notifyListeners("audioInterruptionEnd", new JSObject());
    }

    @Override
    public void notifyMuteStateChange(boolean isMuted) {
        JSObject obj = new JSObject();
        // Unmuting always sets the state to PLAYING, whatever it was before muting.
        if (isMuted) {
            notifyListeners("audioMuted", obj);
            state = VC_STATE.MUTED;
        } else {
            notifyListeners("audioUnmuted", obj);
            state = VC_STATE.PLAYING;
        }
    }

    @Override
    public void notifyServerDiscovered(String serverName) {
        JSObject obj = new JSObject();
        // The server name goes to listeners under the "payload" key.
        obj.put("payload", serverName);
        notifyListeners("audioServerDiscovered", obj);
    }

    @Override
    public void notifyServerCommandReceived(String payload) {
        JSObject obj = new JSObject();
        obj.put("payload", payload);
        notifyListeners("serverCommandReceived", obj);
    }

    @Override
    public void notifyAnalyticsRecords(String payload) {
        JSObject obj = new JSObject();
        obj.put("payload", payload);
        notifyListeners("notifyAnalyticsRecords", obj);
    }

    @Override
    public void notifyFileAnalyticsEnabled(boolean fileAnalyticsEnabled) {
        // The only caller that enables the receivers: the SDK's file-analytics setting switches
        // them on and off.
        enableBroadcastWatches(fileAnalyticsEnabled);
    }

    @Override
    public void connectionChanged(WifiState wifiState) {
        String json = wifiState.ToJson();
        // The JSON goes out as a quoted string under "data", so listeners must parse it
        // themselves. The event name carries its own quotes.
        bridge.triggerWindowJSEvent("'VoiceGuide_ConnectionChanged'", "{ 'data': " + JSObject.quote(json) + " }");
    }

    /**
     * receive a single scan result; ignored here
     *
     * @param scanResult - single scan result
     */
    @Override
    public void scanResultArrived(final ScanResult scanResult) {

    }

    /**
     * receive a list of scan results; ignored here
     *
     * @param scanResults - a list containing multiple scan results.
     */
    @Override
    public void scanResultArrived(final ArrayList<ScanResult> scanResults) {

    }

}
