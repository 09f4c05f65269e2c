/*
 * On every broadcast it receives, if Tools reports a network as available, it posts
 * PendingResult(true) on the default EventBus and then calls VisionPlusActivity.syncMissions.
 */
package com.alnetra.visionplus2.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.Tools;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Tools.isNetworkAvailable(context)) {
            de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.PendingResult(true));
            VisionPlusActivity.syncMissions();
        }
    }
}
