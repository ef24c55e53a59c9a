/*
 * Handles incoming push messages delivered through the wakeful broadcast receiver. For a regular
 * message it starts a Snyc task and stores the "item" extra under "id" in prefs. It then either
 * forwards the message to an open chat as a local broadcast or posts a notification whose tap
 * opens the screen named by the "class" extra, with the payload's fields copied into that intent.
 * Send-error and deleted message types are ignored. The wake lock is released after handling.
 */
package com.obsaren;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obsaren.net.Shared;
import com.obsaren.net.Snyc;
import com.obsaren.other.Check;

public class GcmIntentService extends IntentService {
	public static int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	String TAG="nxt";
	SharedPreferences prefs;
	int x = 0;

	public GcmIntentService() {
		// IntentService uses this string as the name of its worker thread.
		super(Shared.sen);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		prefs= getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Check check= new Check();
				// Post notification of received message.
				Snyc sync = new Snyc();
				sync.execute(GcmIntentService.this);
				mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Stored before branching, so both the chat path and the notification path save
				// it.
				prefs.edit().putString("id",check.checkString(extras, "item")).commit();


				// Any non-null value of Shared.ischat other than "none" sends the message to the
				// chat screen as a local broadcast instead of a notification.
				if(Shared.ischat!=null&&!Shared.ischat.equals("none")){
					Intent themsg = new Intent("activity-2-initialized");
					themsg.putExtra("msg",check.checkString(extras, "message"));
					themsg.putExtra("threadid", check.checkString(extras, "thread"));
					themsg.putExtra("contact", check.checkString(extras, "user_name"));
					LocalBroadcastManager.getInstance(this).sendBroadcast(themsg);

				}
				else{

					// The "class" extra becomes the intent action, so the payload decides which
					// screen opens.
					Intent intent2 = new Intent(check.checkString(extras, "class"));
					intent2.putExtra("wat", check.checkInt(extras, "wat"));
					intent2.putExtra("shopname",check.checkString(extras, "shopname"));
					intent2.putExtra("category",check.checkInt(extras, "category"));
					intent2.putExtra("subcat", check.checkInt(extras, "subcat"));
					intent2.putExtra("shopid", check.checkInt(extras, "shopid"));
					intent2.putExtra("subcatid", check.checkInt(extras, "subcatid"));
					intent2.putExtra("id", check.checkString(extras, "id"));
					intent2.putExtra("itemid", check.checkString(extras, "item"));
					intent2.putExtra("sellerid", check.checkString(extras, "sender"));
					intent2.putExtra("threadid", check.checkString(extras, "thread"));
					// If the target activity is already in the task, the activities above it are
					// cleared.
					intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// overwrites its extras, so a tap delivers the latest message's data.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent2,PendingIntent.FLAG_UPDATE_CURRENT);

					Uri alarmSound = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(check.checkString(extras, "title"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(check.checkString(extras, "message")))

					.setContentText(check.checkString(extras, "message"));
					mBuilder.setSound(alarmSound);
					mBuilder.setContentIntent(contentIntent);
					mBuilder.setAutoCancel(true);
					// The same id is passed each time, so a new notification replaces any one
					// still shown.
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

}
