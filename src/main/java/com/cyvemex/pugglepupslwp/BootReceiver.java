package com.cyvemex.pugglepupslwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot broadcasts arrive here and start the feed refresh, as LWPService does.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		ctx.startService(new Intent(ctx, RefreshFeeds.class));
	}  
}
