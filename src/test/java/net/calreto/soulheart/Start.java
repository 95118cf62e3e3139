package net.calreto.soulheart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calreto.soulheartunityamgplugin.UnityAMGActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a short example, not a test. Under Robolectric, Android's host here, it plays only
 * Android's and the Unity scripts' part: Android launches SoulTakerActivity; a script calls a few
 * of AMG's statics and the plugin's StartService, and Android opens the activity that it asks for.
 * Every message that reaches Unity is printed by the Unity stand-in.
 * Run it with: mvn -q test-compile exec:exec@start
 */
public class Start
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run
	{
		@Test
		public void start()
		{
			System.out.println("Android launches SoulTakerActivity");
			SoulTakerActivity game = Robolectric.buildActivity(SoulTakerActivity.class).setup().get();

			System.out.println("Script: AMG.StartService(), UpdateDeviceCapacity(), SetLocalAlarm(1, 3600, ...)");
			AMG.StartService();
			AMG.UpdateDeviceCapacity();
			AMG.SetLocalAlarm(1, 3600, "Your energy is full", null, "default", true);
			System.out.println("Alarms pending: " + shadowOf(game.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

			System.out.println("Script: com.calreto.soulheartunityamgplugin.AMG.StartService()");
			com.calreto.soulheartunityamgplugin.AMG.StartService();
			Intent asked = shadowOf(game).getNextStartedActivity();
			System.out.println("Android opens " + asked.getComponent().getClassName());
			Robolectric.buildActivity(UnityAMGActivity.class, asked).setup();
		}
	}
}
