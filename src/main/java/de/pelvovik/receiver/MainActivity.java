/*
 * Capacitor host activity that registers VoiceGuidePlugin and owns one AudioStreamerSdk, which
 * other code reaches through the static Instance.
 */
package de.pelvovik.receiver;

import android.os.Bundle;

import at.coderabbit.voiceguidesdk.AudioStreamerSdk;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Set before Capacitor builds the plugins in onStart. */
    public static MainActivity Instance;

    private final AudioStreamerSdk audioStreamerSdk = new AudioStreamerSdk();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Instance = this;
        // Registered before super.onCreate, where BridgeActivity sets up the bridge that loads the
        // registered plugins.
        registerPlugin(VoiceGuidePlugin.class);
        super.onCreate(savedInstanceState);
    }

    public AudioStreamerSdk getAudioStreamerSdk() {
        return audioStreamerSdk;
    }
}
