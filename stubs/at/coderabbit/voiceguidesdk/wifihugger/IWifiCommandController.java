// Stand-in for the vendor's SDK, see README.md.
package at.coderabbit.voiceguidesdk.wifihugger;

import android.net.wifi.ScanResult;

import java.util.ArrayList;

public interface IWifiCommandController {
    void connectionChanged(WifiState wifiState);
    void scanResultArrived(ScanResult scanResult);
    void scanResultArrived(ArrayList<ScanResult> scanResults);
}
