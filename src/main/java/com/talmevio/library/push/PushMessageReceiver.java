/*
 * Registers one receiver per process through init, then turns each matching broadcast into a
 * status-bar notification whose text is the broadcast's message extra.
 */
package com.talmevio.library.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talmevio.dmv.R;

// 接收推送消息（广播 <包名>.PUSH_MESSAGE，附带 "message"），以通知显示给用户
public class PushMessageReceiver extends BroadcastReceiver {
	private static PushMessageReceiver m_receiver = null;
	private static int m_notification_id = 100;

	/**
	 * Registering on the application context keeps the registration from being tied to the caller;
	 * the null check under synchronized stops a second init from adding a second receiver, which
	 * would post every message twice.
	 */
	public static synchronized void init(Context context) {
		if (m_receiver == null) {
			m_receiver = new PushMessageReceiver();
			context.getApplicationContext().registerReceiver(m_receiver,
					new IntentFilter(context.getPackageName() + ".PUSH_MESSAGE"));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent pending_intent = PendingIntent.getBroadcast(context, (int) notification.when, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), intent.getStringExtra("message"), pending_intent);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each message takes the next id from 100 upward, so a new notification never replaces an
		// earlier one; the static counter resets only with the process.
		manager.notify(m_notification_id++, notification);
	}
}
