// Stand-in for the vendor's SDK, see README.md.
package at.coderabbit.voiceguidesdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import at.coderabbit.voiceguidesdk.wifihugger.IWifiCommandController;
import at.coderabbit.voiceguidesdk.wifihugger.WifiState;

public class AudioStreamerSdk {
    private final AudioStreamer audioStreamer = new AudioStreamer();
    private Intent service;

    public void setWriteablePath(String path) {
        AudioStreamer.writeablePath = path;
    }

    public void initialize(Activity activity, IWifiCommandController controller) {
        AudioStreamer.activity = activity;
        service = new Intent(activity, AudioStreamerService.class);
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                String ssid = wifi.getConnectionInfo().getSSID().replace("\"", "");
                controller.connectionChanged(new WifiState(ssid, info.isConnected()));
            }
        }, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public void startService() {
        AudioStreamer.activity.startService(service);
    }

    public void stopService() {
        AudioStreamer.activity.stopService(service);
    }

    public void startStream() {
        audioStreamer.start();
    }

    public void stopStream() {
        audioStreamer.stop();
    }

    public void setChannelId(int channelId) {
        audioStreamer.channelId = channelId;
    }

    public AudioStreamer getAudioStreamer() {
        return audioStreamer;
    }
}
