/*
 * Turns the latest battery broadcast into a BatteryInfo.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryInfoReader {

    /**
     * Reads the sticky battery broadcast, which gives millivolts and tenths of a degree.
     */
    public static BatteryInfo read(Context context) {
        // A null receiver registers nothing and just returns the last sticky battery intent.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // 4200 mV gives 4.2 V and 305 gives 30.5 °C; a missing extra reads as 0.
        return new BatteryInfo(battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0,
                battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
    }
}
