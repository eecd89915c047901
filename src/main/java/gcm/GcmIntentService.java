/*
 * Handles incoming GCM intents on a worker thread and turns data messages into system
 * notifications that open MapActivity. onHandleIntent sorts the intent by message type, passes
 * only regular messages to sendNotification, and then releases the wake lock taken by
 * GcmBroadcastReceiver. sendNotification reads string extras, picks a title from msgtype, and
 * drops any message whose msgtype is not one of "0" to "5". Campaign ("4") and generic ("5")
 * messages only post a notification. Other types also push the message into MapActivity when its
 * static active flag is set.
 */
package gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.kostas.lanleza.MapActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import gr.iqs.sata_client.R;

import java.util.Locale;

import misc.RandomNumber;

public class GcmIntentService extends IntentService {
	
	private NotificationManager mNotificationManager;
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    
    static final String TAG = "GCM";
    
    /**
     * The name passed to IntentService names its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * IntentService runs this off the main thread, one intent at a time, so slow work here does
     * not block the UI.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling, but the wake lock is still released below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize. 
             * 
             */
          
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	// Send errors and deletion notices are only logged; no notification is posted.
            	Log.i(TAG, "Received error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	Log.i(TAG, "Received deleted: " + extras.toString());
            } else 
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                // Post notification of received message.
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) {
        // The manager is looked up again on every message rather than being cached once.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        String push_title = "";
        String title = "";
        String message = extras.getString("message");
        String msgtype = extras.getString("msgtype");
        String taxiid = extras.getString("taxiid");
        String callid = extras.getString("callid");
        String rsrc = extras.getString("from");
        boolean proceed = true; 
        
        // The title is read only when the key exists; a key present with a null value is handled
        // by the null check below.
        if (extras.containsKey("title"))
        	push_title = extras.getString("title");
        
        // Null extras are turned into empty strings so the equals checks and notification text
        // below never receive null.
        if (push_title == null) {
        	Log.i("LanleZa", "empty push_title");
        	push_title = "";
        } else {
        	Log.i("LanleZa", "push_title "+push_title);
        }
        
        if (message == null) {
        	Log.i("LanleZa", "empty message");
        	message = "";
        } else {
        	Log.i("LanleZa", "message "+message);
        }
        
        if (msgtype == null) {
        	msgtype = "";
        	Log.i("LanleZa", "empty msgtype");
        } else {
        	Log.i("LanleZa", "msgtype "+msgtype);
        }
        
        // 0-> From lanleza
        // 1-> From client
        // 2-> From center
        // 3-> From driver
        // 4-> campaigns
        // 5-> generic custom
        
        if (msgtype.equals("3")) {
        	// The driver title is formatted with taxiid, then replaced by the unknown-driver text
        	// when taxiid is null or empty.
        	title = String.format(Locale.US, getString(R.string.message_from_driver), taxiid);
        	if(taxiid == null || taxiid.equals("")){
        		title = getString(R.string.message_from_unknown_driver);	
        	} 
        } else if(msgtype.equals("2")){
        	title = getString(R.string.message_from_center);	
        } else if(msgtype.equals("1")){
        	title = getString(R.string.message_from_client);	
        } else if(msgtype.equals("0")){
        	title = getString(R.string.message_from_lanleza);	
        } else if(msgtype.equals("4")){
        	title = getString(R.string.side_bar_campaigns);
        } else if(msgtype.equals("5")){
        	// Generic messages take their title straight from the payload, which may be empty.
        	title = push_title;	
        } else {
        	// Unrecognised types, including a missing msgtype (now ""), post nothing.
        	proceed = false;
        }
        
        if (proceed) {
        	Resources resources = this.getResources();
            // The push drawable is the default large icon; campaign messages swap it below.
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.push);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
            		setSmallIcon(R.drawable.iq_white).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message).setLargeIcon(bitmap);
            // Every posted notification uses the device's default notification sound.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
            
            if (msgtype.equals("4")) {
            	bitmap = BitmapFactory.decodeResource(resources, R.drawable.side_bar_campaigns);
            	mBuilder.setLargeIcon(bitmap);
            	
            	// The two branches build the same intent; when MapActivity is active only
            	// SINGLE_TOP is set, otherwise REORDER_TO_FRONT is added so an existing instance
            	// is brought forward.
            	if (MapActivity.active) {
	    			Intent open_map_intent = new Intent(this, MapActivity.class);
		            open_map_intent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            open_map_intent.setAction(android.content.Intent.ACTION_MAIN);
		            open_map_intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		            open_map_intent.putExtra("push_extras", extras);
		            // The "campaigns_list" type distinguishes these taps from the
		            // "push_notification" intents built for other message types.
		            open_map_intent.setType("campaigns_list");
		            // The request code comes from elapsedRealtime, so each PendingIntent is
		            // distinct and FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
		            // notification's intent.
		            PendingIntent contentIntent = PendingIntent.getActivity(this, (int) SystemClock.elapsedRealtime(), open_map_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            mBuilder.setContentIntent(contentIntent);
		            // Ids come from RandomInt rather than a fixed constant, so a new post normally
		            // sits beside earlier ones, and only a repeated id replaces one.
		            mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
            	} else {
	            	Intent open_map_intent = new Intent(this, MapActivity.class);
		            open_map_intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            open_map_intent.setAction(Intent.ACTION_MAIN);
		            open_map_intent.addCategory(Intent.CATEGORY_LAUNCHER);
		            open_map_intent.putExtra("push_extras", extras);
		            open_map_intent.setType("campaigns_list");
		            PendingIntent contentIntent = PendingIntent.getActivity(this, (int) SystemClock.elapsedRealtime(), open_map_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            mBuilder.setContentIntent(contentIntent);
		            mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
            	}
            	
            } else if (msgtype.equals("5")) {
            	// Generic notifications get no content intent, so tapping them opens nothing.
            	mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
            } else {
            	if (MapActivity.active) {
            		Log.i("GCM", message);
	    			// While MapActivity is active, the message is also shown at once through its
	    			// static activity reference, and the notification is still posted afterwards.
	    			MapActivity.show_incoming_message(MapActivity.activity, extras);
	    			Intent open_map_intent = new Intent(this, MapActivity.class);
		            open_map_intent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            open_map_intent.setAction(android.content.Intent.ACTION_MAIN);
		            open_map_intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		            open_map_intent.putExtra("push_extras", extras);
		            open_map_intent.setType("push_notification");
		            PendingIntent contentIntent = PendingIntent.getActivity(this, (int) SystemClock.elapsedRealtime(), open_map_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            mBuilder.setContentIntent(contentIntent);
		            mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
	    		} else {
	    			Intent open_map_intent = new Intent(this, MapActivity.class);
		            open_map_intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            open_map_intent.setAction(Intent.ACTION_MAIN);
		            open_map_intent.addCategory(Intent.CATEGORY_LAUNCHER);
		            open_map_intent.putExtra("push_extras", extras);
		            open_map_intent.setType("push_notification");
		            PendingIntent contentIntent = PendingIntent.getActivity(this, (int) SystemClock.elapsedRealtime(), open_map_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            mBuilder.setContentIntent(contentIntent);
		            mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
	    		}
            }
        }
    }
}
