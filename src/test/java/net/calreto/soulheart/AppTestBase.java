package net.calreto.soulheart;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.calreto.iap.AMGInAppBridge;
import com.calreto.util.NetworkStatusListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Launches the game as Android does and listens as Unity: the Unity stand-in prints each message,
 * and unity(method) reads them back. Statics that outlive a test are put back to a known state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	private final ByteArrayOutputStream unityOut = new ByteArrayOutputStream();
	private PrintStream stdout;
	protected ActivityController<SoulTakerActivity> game;

	@Before
	public void listenAsUnity()
	{
		stdout = System.out;
		System.setOut(new PrintStream(unityOut, true));
		AMG.mIsTStoreApp = false;
		AMGInAppBridge.mbCanPurchasable = false;
		AMGInAppBridge.mbNowProcessing = false;
	}

	@After
	public void stopListening()
	{
		System.setOut(stdout);
		NetworkStatusListener.stop();
	}

	protected SoulTakerActivity launch()
	{
		game = Robolectric.buildActivity(SoulTakerActivity.class).setup();
		return game.get();
	}

	/** The messages that reached Unity's AMGAndroidManager through the method named, in order. */
	protected List<String> unity(String method)
	{
		List<String> messages = new ArrayList<String>();
		for (String line : unityOut.toString().split("\n"))
		{
			String[] parts = line.split(" ", 4);
			if (parts.length == 4 && parts[0].equals("UnitySendMessage") && parts[2].equals(method))
				messages.add(parts[3]);
		}
		return messages;
	}

	/** The heartbeat alarm that the game schedules, null when none is. */
	protected static ShadowAlarmManager.ScheduledAlarm heartbeat()
	{
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms())
			if ("net.calreto.soulheart.PERIODIC_TASK_HEART_BEAT".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	/** How many home-screen shortcuts the app has asked the launcher for. */
	protected static int shortcutBroadcasts()
	{
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()))
				count++;
		return count;
	}

	/** Waits up to five seconds for work that the code does on a thread of its own. */
	protected static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}
}
