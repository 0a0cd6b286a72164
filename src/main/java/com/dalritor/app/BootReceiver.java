/*
 * Starts keep-alive through TowKeepAliveService once the system reports that boot has completed.
 */
package com.dalritor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机广播接收器
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) TowKeepAliveService.startKeepAlive(context);
    }
}
