// Stand-in for the vendor's SDK, see README.md.
package at.coderabbit.voiceguidesdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** One list of observers for all instances, told on the main thread. */
public class AudioEventDispatcher {

    public interface AudioEventListener {
        void noAudioPackagesReceivedSince(float seconds);
        void firstAudioPackageReceived();
        void audioInterruptionBegan();
        void audioInterruptionEnd();
        void notifyMuteStateChange(boolean isMuted);
        void notifyServerDiscovered(String serverName);
        void notifyServerCommandReceived(String payload);
        void notifyAnalyticsRecords(String payload);
        void notifyFileAnalyticsEnabled(boolean fileAnalyticsEnabled);
    }

    private static final List<AudioEventListener> observers = new ArrayList<>();
    static final Handler main = new Handler(Looper.getMainLooper());

    public void registerObserver(AudioEventListener listener) {
        observers.add(listener);
    }

    static void tell(Consumer<AudioEventListener> event) {
        main.post(() -> observers.forEach(event));
    }
}
