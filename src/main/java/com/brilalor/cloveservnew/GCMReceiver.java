/*
 * Handles the push registration and message broadcasts. A registration id is saved into the
 * persisted Connector. A chat message increments a per-sender unread counter in preferences and
 * broadcasts an Intent with action "chat". It then posts a notification whose alert follows the
 * "notificationType" preference, with 1 as the default. Notice and state messages open
 * ShowMsgActivity in a new task with the content.
 */
package com.brilalor.cloveservnew;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.brilalor.cloveservnew.utils.Connector;

/**
 * C2DM receiver. REGISTRATION stores the "registration_id" for the login code to send. RECEIVE
 * reads the extras "type" ("chat", "notice" or "state"), "content" and, for a chat message, the
 * sender's "fromidx".
 */
public class GCMReceiver extends BroadcastReceiver {
    public static final String TAG = "CloveGCMReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
    		// An error or unregistration reply carries no id.
    		String regId = intent.getStringExtra("registration_id");
    		if (regId != null) {
    			Connector oConnector = Connector.restoreConnector(context);
    			oConnector.setGCMRegId(regId);
    			Connector.saveConnector(context, oConnector);
    		}
    	}
    	else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
    		String type = intent.getStringExtra("type");
    		String content = intent.getStringExtra("content");
    		if ("chat".equals(type)) {
    			SharedPreferences sf = context.getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
    			// The key is "noread" plus the sender idx, e.g. fromidx "7" gives "noread7". The
    			// count is committed before the broadcast, so any receiver of "chat" already reads
    			// the new value.
    			String key = "noread" + intent.getStringExtra("fromidx");
    			sf.edit().putInt(key, sf.getInt(key, 0) + 1).commit();
    			context.sendBroadcast(new Intent("chat"));
    			notifyChat(context, content, sf.getInt("notificationType", 1));
    		}
    		else if ("notice".equals(type) || "state".equals(type)) {
    			Intent msg = new Intent(context, ShowMsgActivity.class);
    			// A receiver's context has no task of its own, so starting an activity from it
    			// needs NEW_TASK.
    			msg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			msg.putExtra("content", content);
    			// The extra key is the type itself, so ShowMsgActivity gets either "notice" or
    			// "state" set to true.
    			msg.putExtra(type, true);
    			context.startActivity(msg);
    		}
    		else {
    			Log.e(TAG, "Received unexpected message " + type);
    		}
    	}
    }

    /**
     * Notification type 0 is silent, 1 vibrates and 2 plays the default sound. A tap opens
     * LogoActivity with "chat", which leads on to the chat screen.
     */
    private void notifyChat(Context context, String content, int notificationType) {
    	// CLEAR_TOP together with NEW_TASK reuses a running LogoActivity in the task and drops the
    	// screens above it.
    	Intent open = new Intent(context, LogoActivity.class);
    	open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	open.putExtra("chat", true);

    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification);
    	views.setTextViewText(R.id.txtContent, content);

    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
    		.setSmallIcon(R.drawable.ic_launcher)
    		.setTicker(content)
    		.setContent(views)
    		.setAutoCancel(true)
    		.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
    	// Any other value, including 0, sets no defaults, so the notification appears without
    	// vibration or sound.
    	if (notificationType == 1)
    		builder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
    	else if (notificationType == 2)
    		builder.setDefaults(android.app.Notification.DEFAULT_SOUND);

    	NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// The fixed id 0 makes each new chat notification replace the previous one instead of
    	// stacking.
    	manager.notify(0, builder.build());
    }
}
