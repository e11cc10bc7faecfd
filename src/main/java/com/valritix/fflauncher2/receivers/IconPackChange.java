/*
 * Saves the icon pack named in this broadcast's data URI and posts that URI on the default
 * EventBus. A missing URI shows an error toast instead.
 */
package com.valritix.fflauncher2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valritix.fflauncher2.util.Preferences;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;

public class IconPackChange extends BroadcastReceiver {

    public static final String CHANGE_ICON_PACK = "com.valritix.fflauncher2.CHANGE_ICON_PACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(CHANGE_ICON_PACK)) {
                if (intent.getData() != null) {
                    Preferences.setIconPack(context, intent.getData());
                    EventBus.getDefault().post(intent.getData());
                } else {
                    Toasty.error(context, "Error setting icon pack", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NullPointerException e) {
            // Reached when getAction() returns null, because equals is then called on null.
            Toasty.error(context, "Error setting icon pack", Toast.LENGTH_SHORT).show();
        }
    }
}
