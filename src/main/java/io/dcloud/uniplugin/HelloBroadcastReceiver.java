/*
 * Broadcast receiver whose onReceive does nothing with any intent delivered to it.
 */
package io.dcloud.uniplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HelloBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
