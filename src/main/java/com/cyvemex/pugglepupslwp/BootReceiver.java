package com.cyvemex.pugglepupslwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot broadcasts arrive here, but nothing is started or stored.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
	}  
}
