/*
 * Receives broadcasts but ignores every one, because onReceive has an empty body.
 */
package com.briroza.freeresso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver 
{
    @Override public void onReceive(Context context, Intent intent) { }
}
