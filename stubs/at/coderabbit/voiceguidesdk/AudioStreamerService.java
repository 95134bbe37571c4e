// Stand-in for the vendor's SDK, see README.md.
package at.coderabbit.voiceguidesdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

public class AudioStreamerService extends Service {

    public static synchronized String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("voiceguidesdk", Context.MODE_PRIVATE);
        if (!prefs.contains("id")) prefs.edit().putString("id", UUID.randomUUID().toString()).apply();
        return prefs.getString("id", null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
