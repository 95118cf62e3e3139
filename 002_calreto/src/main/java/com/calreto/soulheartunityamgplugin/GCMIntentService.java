/*
 * Receives push messages through the GCM base service and shows each as a system notification plus
 * a toast, with text chosen by the device language. When a message has a bigPicture URL, the image
 * is downloaded synchronously inside onMessage and a picture layout is used; otherwise a text
 * layout shows the title, message and local time. The sound URI and bitmap are static fields set
 * by onMessage and read by the notification builders, so the builders depend on onMessage running
 * first. Registration is reported to native code as on (1) and unregistration as off (0).
 */
package com.calreto.soulheartunityamgplugin;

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
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calreto.util.AMGNativeWrapper;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GCMIntentService extends GCMBaseIntentService 
{

	private static final String tag = "GCMIntentService";
	private static Uri uriSound;
	/**
	 * Bitmap for the picture notification, shared with BitmapDownloaderTask and overwritten for
	 * each message.
	 */
	private static Bitmap bmBigPicture;
	
	public static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
    
    /**
     * Async download that stores its result in bmBigPicture; the constructor already writes its
     * argument there, and a cancelled task stores null.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> 
    {
        private String url;
        
        public BitmapDownloaderTask(Bitmap bitmap) 
        {
                bmBigPicture = bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... params) 
        {
                return downloadBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) 
        {
                if (isCancelled()) 
                {
                	  bitmap = null;
                }
                bmBigPicture = bitmap;
        }
    }
    
	/**
	 * Uses PROJECT_ID as the only sender id.
	 */
	public GCMIntentService() 
	{
		this(PROJECT_ID);			
	}

	public GCMIntentService(String project_id)
	{
		super(new String[]{project_id});			
	}

    public void download(String url, Bitmap bitMap) {
            BitmapDownloaderTask bmDownloader = new BitmapDownloaderTask(bitMap);
            bmDownloader.execute(url);
    }    
	
    /**
     * Returns null on any exception, or when the server reports no positive length, which also
     * sizes the buffer; a response with unknown length (-1) gives null.
     */
    private Bitmap downloadBitmap(String urlname) 
    {
			URL url = null;
			Bitmap Result = null;
			
			try 
			{
				url = new URL(urlname);
				URLConnection conn = url.openConnection();
				conn.connect();
				int length = conn.getContentLength();		
				if( length > 0 )
				{
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is, length);
					Result = BitmapFactory.decodeStream(bis);
					bis.close();
				}
			} 
			catch(Exception ex) 
			{
				Result = null;
			} 
			return Result;
    }

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
			Bundle b = intent.getExtras();
			
			for (String key: b.keySet()) 
			{  
					String value = b.get(key).toString();  
					Log.d(tag, "onMessage. " + key + " : " + value);  
			} 
		
			// Takes the text from the extra named by the language code, such as "ko" on a Korean
			// device, and falls back to "message".
			Locale sysLocale = context.getResources().getConfiguration().locale;
			String mLanguage = sysLocale.getLanguage();
			String message = b.getString(mLanguage);
			if(message == null)
					message = b.getString("message");

			String bigPicture = b.getString("bigPicture");
			
			String soundName = b.getString("sound");
			// A missing sound name is replaced before parsing so Uri.parse gets a non-null
			// argument.
			if(soundName == null)
					soundName = "";
			uriSound = Uri.parse(soundName);
			
			// The picture layout is used only when the download gave a bitmap with positive width;
			// any failure falls back to the text layout.
			if(bigPicture != null)
			{
					bmBigPicture = downloadBitmap(bigPicture);
					if(bmBigPicture != null && bmBigPicture.getWidth() > 0)
							generateBigNotification(context, message, soundName);
					else
							generateNotification(context, message, soundName);
			}
			else
					generateNotification(context, message, soundName);			
	}

	
	@Override
	protected void onError(Context context, String errorId)
	{
			Log.d(tag, "onError. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String regId) 
	{
			Log.d(tag, "onRegistered. regId : " + regId);
			// 1 reports push as on, together with the registration id.
			AMGNativeWrapper.NotifyPushAlarmState(1, regId);			// On
	}

	@Override
	protected void onUnregistered(Context context, String regId) 
	{
			Log.d(tag, "onUnregistered. regId : " + regId);
			AMGNativeWrapper.NotifyPushAlarmState(0, regId);		// Off
	}

	/**
	 * Builds the time from string resources; MONTH is zero-based so 1 is added, HOUR is on the
	 * 12-hour clock, and minutes are not padded. For example, 14:05 on 3 March gives
	 * "3"+timemonth+"3"+timeday+" "+timepm+" 2"+timehour+"5"+timeminute.
	 */
	public static String getTimeString(Context context)
	{
		Calendar cal = Calendar.getInstance();
		String ret = String.valueOf(cal.get(Calendar.MONTH)+1) + context.getString(R.string.timemonth)
				   + String.valueOf(cal.get(Calendar.DATE)) + context.getString(R.string.timeday) + " ";
		if(cal.get(Calendar.AM_PM) == Calendar.AM)
			ret += context.getString(R.string.timeam) + " ";
		else
			ret += context.getString(R.string.timepm) + " ";
		ret += String.valueOf(cal.get(Calendar.HOUR)) + context.getString(R.string.timehour)
		   + String.valueOf(cal.get(Calendar.MINUTE)) + context.getString(R.string.timeminute);
		return ret;
	}

	
	
	/**
	 * Shows the pushimage layout with the icon and bmBigPicture in place of the builder's content
	 * view. Tapping opens UnityAMGActivity with CLEAR_TOP and SINGLE_TOP, and FLAG_AUTO_CANCEL
	 * removes the notification on tap.
	 */
	@SuppressWarnings("deprecation")
	private static void generateBigNotification(Context context, String message, String soundname)
	{
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification noti = null;
	
			Intent notificationIntent = new Intent(context, UnityAMGActivity.class);
			String title = context.getString(R.string.app_name);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.pushimage);
			remoteViews.setImageViewResource(R.id.pushimg_icon, R.drawable.ic_launcher);
			remoteViews.setImageViewBitmap(R.id.pushimg_image, bmBigPicture);

			
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setContentText(message)
					.setSound(uriSound)
					.setSmallIcon(R.drawable.ic_launcher);
			
			builder.setContentIntent(intent);
			noti = builder.build();
			noti.contentView = remoteViews;
		    noti.flags |= Notification.FLAG_AUTO_CANCEL;
			noti.sound = uriSound;
	
			// Only "default" adds the system default sound and a 500 ms vibration; any other name
			// relies on uriSound.
			if(soundname != null)
			{
				if(soundname.equals("default")) 
				{
					noti.defaults |= Notification.DEFAULT_SOUND;
					Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
					if(vibrator != null)
						vibrator.vibrate(500);
				}
			}
	
			showToastMessage(context, message);
			// Fixed id 0, so each new notification replaces the previous one.
			nm.notify(0, noti);
	
			// With the screen off, a full wake lock turns it on and is held for 10 s while this
			// thread sleeps; ON_AFTER_RELEASE keeps the screen lit briefly after release.
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if(pm.isScreenOn() == false){
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TwimAlarm");
				wl.acquire();
				SystemClock.sleep(10000);
				wl.release();
			}
	}	
	
	
	/**
	 * Same steps as generateBigNotification, but with the pushtext layout showing the title,
	 * message and getTimeString time.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message, String soundname)
	{
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification noti = null;
	
			Intent notificationIntent = new Intent(context, UnityAMGActivity.class);
			String title = context.getString(R.string.app_name);
			String pushtime = getTimeString(context);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.pushtext);
			remoteViews.setTextViewText(R.id.push_title, title);
			remoteViews.setTextViewText(R.id.push_message, message);
			remoteViews.setTextViewText(R.id.push_time, pushtime);
			remoteViews.setImageViewResource(R.id.push_icon, R.drawable.ic_launcher);

			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setContentText(message)
					.setSound(uriSound)
					.setSmallIcon(R.drawable.ic_launcher);
			
			builder.setContentIntent(intent);
			noti = builder.build();
			
			noti.contentView = remoteViews;
		    noti.flags |= Notification.FLAG_AUTO_CANCEL;
			noti.sound = uriSound;
	
			if(soundname != null)
			{
				if(soundname.equals("default")) 
				{
					noti.defaults |= Notification.DEFAULT_SOUND;
					Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
					if(vibrator != null)
						vibrator.vibrate(500);
				}
			}
	
			showToastMessage(context, message);
			nm.notify(0, noti);
	
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if(pm.isScreenOn() == false){
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TwimAlarm");
				wl.acquire();
				SystemClock.sleep(10000);
				wl.release();
			}
	}
	
	
	/**
	 * Bound to the Looper of the thread that loads this class; shows a long toast "title: message"
	 * built from a map holding the message and context.
	 */
	private static Handler handler = new Handler()
	{
			@Override
			public void handleMessage(Message msg) 
			{
					@SuppressWarnings("unchecked")
					Map<String, Object> data = (Map<String, Object>)msg.obj;
					String message = (String)data.get("message");
					Context context = (Context)data.get("context");
					String title = context.getString(R.string.app_name);
					Toast.makeText(context, title + ": "+ message, Toast.LENGTH_LONG).show();
			}
	};
	

	
	/**
	 * The runnable is run directly on the caller's thread; it packs the message and context into a
	 * map and sends it to the handler, so the toast appears on the handler's thread.
	 */
	private static void showToastMessage(final Context context, final String message)
	{
			Runnable r = new Runnable() 
			{                                 
					@Override
					public void run() 
					{
						Map<String, Object> datas = new HashMap<String, Object>();
						Message msg = new Message();
						msg.what = 0;
						datas.put("message", message);
						datas.put("context", context);
						msg.obj = datas;
						handler.sendMessage(msg);
					}
			};
			r.run();
	}
}
