// Stand-in for the vendor's SDK, see README.md.
package at.coderabbit.voiceguidesdk.wifihugger;

import org.json.JSONObject;

public class WifiState {
    private final String json;

    public WifiState(String ssid, boolean connected) {
        json = "{\"ssid\":" + JSONObject.quote(ssid) + ",\"connected\":" + connected + "}";
    }

    public String ToJson() {
        return json;
    }
}
