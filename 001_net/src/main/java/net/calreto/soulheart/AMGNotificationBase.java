/*
 * Turns an alarm intent's extras into a status-bar notification. processMessage picks a message
 * for the device language, falling back to "message", and sets the shared uriSound and
 * bmBigPicture fields that the two builders then read. When a picture URL is present, the image is
 * downloaded on the calling thread and the image layout is used; otherwise a text layout that
 * includes the time is used. Both builders post notification id 0 and, if the screen is off, hold
 * a wake lock for ten seconds. download and its task fill bmBigPicture asynchronously, and
 * showToastMessage shows a toast through the handler.
 */
package net.calreto.soulheart;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public class AMGNotificationBase {
	private String tag = "AMGNoti";
	private Bitmap bmBigPicture;
	private Uri uriSound;
	private boolean defVibrateOn = false;
	

	AMGNotificationBase(boolean vibrateon)
	{
		// Used only when the intent carries no "vibrate" extra.
		defVibrateOn = vibrateon;
	}
	
	public void download( String url,Bitmap bit )
	{
		BitmapDownloaderTask task = new BitmapDownloaderTask(bit);
		task.execute( new String[] {url} );
		Log.d(tag, "download: run asynctask " + url);
	}
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> 
	{
		public BitmapDownloaderTask( Bitmap bit)
		{
			// The given bitmap is stored immediately; onPostExecute later overwrites it with the
			// download result.
			bmBigPicture = bit;
		}
		

		@Override
		protected Bitmap doInBackground( String... param )
		{
			return downloadBitmap( param[0] );
		}

		@Override
		protected void onPostExecute( Bitmap value )
		{
			// A cancelled task stores null, so no partial result is kept.
			if( isCancelled())
			{
				value = null;
			}
			bmBigPicture = value;
		}
	}
	
    private Bitmap downloadBitmap(String urlname ) 
    {

    	Bitmap Result=null;    	
    	try 
    	{
    		Log.d(tag, "downloadBitmap: " + urlname);
            URL url = new URL(urlname);
            URLConnection conn = url.openConnection();
            conn.connect();
            int length = conn.getContentLength();
            // A content length of zero or less, including -1 for an unknown length, is treated as
            // a failure; a positive length also sets the buffer size.
            if (length > 0) {
            	InputStream is = conn.getInputStream();
            	BufferedInputStream bis = new BufferedInputStream(is, length);
            	Result = BitmapFactory.decodeStream(bis);
            	bis.close();
            	Log.d(tag, "downloadBitmap: length " + length);
            } else {
            	Log.d(tag, "downloadBitmap: download error "+length);
            }
        } catch( Exception e ) {
        	// Any exception yields null, and processMessage then falls back to the text
        	// notification.
        	Result = null;
        	Log.d(tag, "downloadBitmap: exception " + e.toString());
        }
        return Result;
    }


    /**
     * Created with the default constructor, so toasts run on the looper of the thread that built
     * this object.
     */
    private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			Hashtable<String,Object> map = (Hashtable <String,Object>) msg.obj;
			String message = (String) map.get("message");
			Context cont = (Context) map.get("context");
			String strTitle = cont.getString(R.string.app_name);
			Toast.makeText(cont, strTitle + ": " + message, Toast.LENGTH_LONG).show();
		}
	};

	protected void processMessage(Context context, Intent intent) 
	{
		Bundle bundle = intent.getExtras();
		Iterator<String> itr = bundle.keySet().iterator();
		while (itr.hasNext()) 
		{
			String key = itr.next();
			// Logs every extra; a missing extra value would make toString throw here.
			String value = bundle.get(key).toString();
			Log.d(tag, "onMessage. " + key + " : " + value);
		}
		
		Locale sysLocale = context.getResources().getConfiguration().locale;
		String mLanguage = sysLocale.getLanguage();
		// The message is looked up under the language code first, for example "ko" on a Korean
		// device, and the plain "message" extra is the fallback.
		String message = bundle.getString(mLanguage);
		
		if (message == null ) message = bundle.getString("message");
		
		String bigPicture = bundle.getString("bigPicture");
  		boolean vibrate = defVibrateOn;
        if ( bundle.containsKey("vibrate") ) vibrate = bundle.getBoolean("vibrate");
  		String soundName = bundle.getString("sound");
  		// A missing sound name becomes an empty Uri rather than null.
  		uriSound = Uri.parse(soundName == null ? "" : soundName);

		//네이티브 이미지 사용할 경우 
        if (bigPicture != null )
    	{
    		bmBigPicture = downloadBitmap( bigPicture );
    		// The image layout is used only for a decoded bitmap with positive width.
    		if ( bmBigPicture != null && bmBigPicture.getWidth() > 0 ) generateBigNotification(context, message, soundName, vibrate);
    		else generateNotification(context, message, soundName, vibrate);
    	}
    	else 
    	{
    		generateNotification(context, message, soundName, vibrate);
    	}
	}
	
	
	public static String getTimeString(Context context)
	{
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH starts at zero, hence the +1; HOUR is on a 12-hour clock, so 14:05 on
		// March 15 gives 3, 15, the PM label, 2 and 5, with no zero padding on the minute.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR);
		int minute = cal.get(Calendar.MINUTE);
        String value = String.valueOf(month)+context.getString(R.string.timemonth)+String.valueOf(day)+context.getString(R.string.timeday)+" ";
        if ( cal.get(Calendar.AM_PM) == Calendar.AM ) value += context.getString(R.string.timeam) + " ";
        else value += context.getString(R.string.timepm) + " ";
        value += String.valueOf(hour)+context.getString(R.string.timehour)+String.valueOf(minute)+context.getString(R.string.timeminute);
        return value;
	}
	
    private void generateBigNotification(Context context, String message, String soundname, boolean vibrate) 
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, SoulTakerActivity.class);
        String strTitle = context.getString(R.string.app_name);

        // Tapping reuses an existing game activity and clears the activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
		
    	// Request code 0 with no flags, so both builders share one PendingIntent for the activity.
    	PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        
    	RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.pushimage);
        remoteViews.setImageViewResource(R.id.pushimg_icon, R.drawable.app_icon);
        remoteViews.setImageViewBitmap(R.id.pushimg_image, bmBigPicture);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setContentTitle(strTitle)
		.setContentText(message)
		.setSound(uriSound)
		.setSmallIcon(R.drawable.app_icon);



        builder.setContentIntent(intent);

				Notification notification = builder.build();
		// The custom layout replaces the standard content view produced by the builder.
		notification.contentView = remoteViews;

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.sound = uriSound;
        // Only the name "default" adds the system default sound, on top of the Uri already set.
        if ( soundname!=null && soundname.equals("default") ) notification.defaults |= Notification.DEFAULT_SOUND;
		if ( vibrate ) notification.defaults |= Notification.DEFAULT_VIBRATE;
        // A fixed id of 0 means each new notification replaces the one before it.
        notificationManager.notify(0, notification);
        
        // turn on device
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (!pm.isScreenOn()) 
		{
			// ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit briefly
			// after the lock is released.
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "TwimAlarm");
			wl.acquire();
			// Blocks the calling thread for ten seconds while the screen stays on.
			SystemClock.sleep(10000);
	        wl.release();
		}
    }
	
    private void generateNotification(Context context, String message, String soundname, boolean vibrate) 
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, SoulTakerActivity.class);
        String strTitle = context.getString(R.string.app_name);
        String pushtime = getTimeString(context);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        // Text layout with title, message and the getTimeString value, used when there is no
        // usable picture.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.pushtext);
        remoteViews.setTextViewText(R.id.push_title, strTitle);
        remoteViews.setTextViewText(R.id.push_message, message);
        remoteViews.setTextViewText(R.id.push_time, pushtime);
        remoteViews.setImageViewResource(R.id.push_icon, R.drawable.app_icon);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setContentTitle(strTitle)
		.setContentText(message)
		.setSound(uriSound)
		.setSmallIcon(R.drawable.app_icon);
		builder.setContentIntent(intent);

		Notification notification = builder.build();
		notification.contentView = remoteViews;
		
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.sound = uriSound;
        if ( soundname!=null && soundname.equals("default") ) notification.defaults |= Notification.DEFAULT_SOUND;
		if ( vibrate ) notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(0, notification);
        
        // turn on device
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (!pm.isScreenOn()) 
		{
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "TwimAlarm");
			wl.acquire();
			SystemClock.sleep(10000);
	        wl.release();
		}
    }

	private void showToastMessage(final Context context,final String message) 
	{
		Runnable toastMessage = new Runnable() {
			public void run() {
				Hashtable<String,Object> map = new Hashtable<String,Object>();
				Message msg = new Message();
				msg.what = 0;

				map.put("message", message);
				map.put("context", context);
				
				msg.obj = map;
				handler.sendMessage(msg);
			}
		};

		// The runnable runs on the current thread; the toast itself appears on the handler's
		// thread, prefixed with the app name.
		toastMessage.run();
	}
	
}
