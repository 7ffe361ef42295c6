/* Stand-in for the special-device (SZGA) GPS control plug-in (not served): the device's GPS switch, which this plug-in may turn on and off where an app may not; here a switch that starts as the system's GPS provider is. */
package bingo.touch.plugins.szga;

import android.content.Context;
import android.location.LocationManager;

public class SzgaController {

    public interface SzgaCallBack {
        void onResult(boolean success);
    }

    protected static Boolean gpsOpen;
    protected final Context context;

    public SzgaController(Context context) {
        this.context = context;
        if (gpsOpen == null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsOpen = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    public Boolean getGpsStatus() {
        return gpsOpen;
    }

    public void setGpsOpen(SzgaCallBack callBack) {
        gpsOpen = true;
        if (callBack != null)
            callBack.onResult(true);
    }

    public void setGpsClose(SzgaCallBack callBack) {
        gpsOpen = false;
        if (callBack != null)
            callBack.onResult(true);
    }
}
