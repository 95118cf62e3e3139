/*
 * Checks local alarms set through AMG and messages handled by GCM. Each ends as a notification
 * built on the pushtext or pushimage layout. Alarms fire AMGAlarmReceiver. Registration and pushes
 * are handled by running GCMIntentService, or the plugin's own GCMIntentService, with the intent
 * that the push server would send. Registration state reaches Unity as the registration id, and as
 * "" after unregistering.
 */
package net.calreto.soulheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmsAndPushTest extends AppTestBase
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aFiredLocalAlarmShowsANotification()
	{
		launch();
		// With the sound "default" and the last flag true, the fired notification uses both
		// default sound and default vibrate, and shows the title "Game".
		AMG.SetLocalAlarm(3, 60, "Your energy is full", null, "default", true);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		alarms.fireAlarm(localAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();

		Notification shown = notification();
		assertEquals(R.layout.pushtext, shown.contentView.getLayoutId());
		assertEquals("Your energy is full", text(shown, R.id.push_message));
		assertEquals("Game", text(shown, R.id.push_title));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shown.defaults);
	}

	@Test
	public void pushRegistrationReachesTheGameAndAPushedMessageShowsANotification()
	{
		launch();
		AMG.RegisterPushAlarm();
		// RegisterPushAlarm starts the GCM service. Running that service completes registration,
		// which stores a non-empty id.
		runGcmService(GCMIntentService.class, shadowOf(app).getNextStartedService());
		String id = GCMRegistrar.getRegistrationId(app);
		assertTrue(id.length() > 0);
		AMG.UnregisterPushAlarm();
		runGcmService(GCMIntentService.class, shadowOf(app).getNextStartedService());
		// Unity hears the id on register and "" on unregister, and the stored id is cleared.
		assertEquals(Arrays.asList(id, ""), unity("AMGAndroid_NotifyPushAlarmState"));
		assertEquals("", GCMRegistrar.getRegistrationId(app));

		// A push with vibrate false and no sound gives a notification with no defaults at all.
		runGcmService(GCMIntentService.class, push().putExtra("message", "Come back").putExtra("vibrate", false));
		assertEquals("Come back", text(notification(), R.id.push_message));
		assertEquals(0, notification().defaults);
	}

	@Test
	public void pluginPushShowsANotificationAToastAndVibratesForTheDefaultSound()
	{
		launch();
		// The plugin's service also shows a toast of "Game: message" and vibrates for 500 ms, and
		// the sound "default" alone sets DEFAULT_SOUND.
		runGcmService(com.calreto.soulheartunityamgplugin.GCMIntentService.class, push().putExtra("message", "New stage").putExtra("sound", "default"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("New stage", text(notification(), R.id.push_message));
		assertEquals(Notification.DEFAULT_SOUND, notification().defaults);
		assertEquals("Game: New stage", ShadowToast.getTextOfLatestToast());
		assertEquals(500, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

		// A push with no message shows empty text.
		runGcmService(com.calreto.soulheartunityamgplugin.GCMIntentService.class, push().putExtra("sound", ""));
		assertEquals("", text(notification(), R.id.push_message));
	}

	@Test
	public void cancelAndCancelAllRemoveExactlyTheAlarmsTheyName()
	{
		launch();
		// Each alarm's index is its PendingIntent request code. Cancelling 2 removes only that
		// alarm, and cancelling 9, which was never set, removes nothing.
		for (int index = 1; index <= 3; index++)
			AMG.SetLocalAlarm(index, 60 * index, "alarm " + index, "", "", false);
		AMG.CancelLocalAlarm(2);
		AMG.CancelLocalAlarm(9);
		List<Integer> left = new ArrayList<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : localAlarms())
			left.add(shadowOf(alarm.operation).getRequestCode());
		left.sort(null);
		assertEquals(Arrays.asList(1, 3), left);

		// Cancel-all removes only the AMGAlarmReceiver alarms, so one other scheduled alarm
		// remains.
		AMG.CancelAllLocalAlarms();
		assertTrue(localAlarms().isEmpty());
		assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}

	@Test
	public void systemLanguageWinsAndAPictureShowsOnlyWhenItDownloads() throws Exception
	{
		launch();
		File picture = new File(app.getCacheDir(), "stage.png");
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// An extra named after the system language, "en" under the test's locale, replaces
		// "message".
		Intent message = push().putExtra("message", "plain").putExtra("en", "in English");
		runGcmService(GCMIntentService.class, message);
		assertEquals("in English", text(notification(), R.id.push_message));

		// A bigPicture naming a missing file keeps the text layout. Once the file loads, the image
		// layout is used.
		runGcmService(GCMIntentService.class, message.putExtra("bigPicture", "file:" + picture.getPath() + ".missing"));
		assertEquals(R.layout.pushtext, notification().contentView.getLayoutId());
		runGcmService(GCMIntentService.class, message.putExtra("bigPicture", "file:" + picture.getPath()));
		assertEquals(R.layout.pushimage, notification().contentView.getLayoutId());
	}

	@Test
	public void anAmazonDeviceSkipsGcm()
	{
		// On this manufacturer, registering and unregistering start no service and tell Unity
		// nothing.
		ShadowBuild.setManufacturer("Amazon");
		launch();
		AMG.RegisterPushAlarm();
		AMG.UnregisterPushAlarm();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(unity("AMGAndroid_NotifyPushAlarmState").isEmpty());
	}

	private List<ShadowAlarmManager.ScheduledAlarm> localAlarms()
	{
		List<ShadowAlarmManager.ScheduledAlarm> local = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		// Keeps only alarms whose PendingIntent targets AMGAlarmReceiver, so other alarms the game
		// schedules do not count.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (AMGAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				local.add(alarm);
		return local;
	}

	/** What the push server sends for a pushed message. */
	private static Intent push()
	{
		return new Intent("com.google.android.c2dm.intent.RECEIVE");
	}

	/** Android runs the service with the intent that the push server sent it. */
	private static void runGcmService(Class<? extends android.app.IntentService> service, Intent intent)
	{
		Robolectric.buildIntentService(service, intent).create().handleIntent();
	}

	private Notification notification()
	{
		// Each new notification is expected under id 0, replacing the last, so this returns the
		// latest one.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	private String text(Notification notification, int id)
	{
		// Inflates the notification's RemoteViews to read the text actually shown.
		View shown = notification.contentView.apply(app, null);
		return ((TextView) shown.findViewById(id)).getText().toString();
	}
}
