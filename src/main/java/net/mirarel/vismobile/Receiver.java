/*
 * Declares a broadcast receiver that takes no action on any intent it is given.
 */
package net.mirarel.vismobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver {

    public Receiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }


}
