/*
 * Forwards each SMS_RECEIVED broadcast to EventBus as the array of messages read from its PDUs,
 * where subscribers react to it; broadcasts with any other action are ignored.
 */
package com.valritix.fflauncher2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the messages of each received SMS on EventBus.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            EventBus.getDefault().post(Telephony.Sms.Intents.getMessagesFromIntent(intent));
        }
    }
}
