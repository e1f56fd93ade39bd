/*
 * Starts the sync service with SYNC_TYPE set to auto when this broadcast arrives, unless that
 * service is already running.
 */
package net.soltedex.readable.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.soltedex.readable.Utils;
import net.soltedex.readable.settings.Settings;

public class AolReaderSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Utils.isServiceRunning(context, AolReaderSyncService.class
                .getCanonicalName())) {
            boolean autoSyncEnabled = Settings.isAutoSyncEnabled(context);
            boolean wifiOnly = Settings.isAutoSyncWifiOnly(context);
            boolean chargingOnly = Settings.isAutoSyncChargingOnly(context);

            // Sync starts only if auto sync is enabled, Wi-Fi is connected when Wi-Fi-only is set,
            // and the device is charging when charging-only is set; otherwise the broadcast is
            // ignored.
            if (autoSyncEnabled && !(wifiOnly && (Utils.isWifiConnected(context) == false))
                    && !(chargingOnly && (Utils.isCharging(context) == false))) {
                Intent syncIntent = new Intent(context,
                        AolReaderSyncService.class);
                syncIntent.putExtra("SYNC_TYPE",
                        AolReaderSyncService.TYPE_AUTO);

                context.startService(syncIntent);
            }
        }
    }
}
