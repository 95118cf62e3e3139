/*
 * Covers SoulTakerActivity's lifecycle work: the expansion file renamed between version names, the
 * heartbeat alarm, the wake lock and keyguard, the home-screen shortcut, the store flag and the
 * analytics session. newVersionWithExpansionFile installs version 2 while the file still carries
 * version 1's name. The activity is expected to rename it to the current version on start and back
 * on pause.
 */
package net.calreto.soulheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calreto.util.AMGFlurryAgent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GameActivityTest extends AppTestBase
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void expansionFileIsRenamedOnStartBackOnPauseWithADialogWhenMissing() throws Exception
	{
		File dir = newVersionWithExpansionFile();
		File original = new File(dir, "main.1.net.calreto.soulheart.obb");
		launch();
		assertTrue(new File(dir, "main.2.net.calreto.soulheart.obb").exists());
		assertFalse(original.exists());
		game.pause();
		assertTrue(original.exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A file deleted while paused makes the next resume show the obb_not_exist dialog.
		original.delete();
		game.resume();
		assertEquals(app.getString(R.string.obb_not_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void heartbeatWaitsWhileATaskIsLeftThenRenamesBackAndStops() throws Exception
	{
		File dir = newVersionWithExpansionFile();
		launch();
		// While a task based on the game's activity is running, a heartbeat leaves the file under
		// version 2's name.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = task.topActivity = new ComponentName(app, SoulTakerActivity.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
		fireHeartbeat();
		assertTrue(new File(dir, "main.2.net.calreto.soulheart.obb").exists());

		// With no task left, the heartbeat renames the file back to version 1 and removes its own
		// alarm.
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		fireHeartbeat();
		assertTrue(new File(dir, "main.1.net.calreto.soulheart.obb").exists());
		assertNull(heartbeat());
	}

	@Test
	public void wakeLockIsHeldWhileResumedAndBehindTheKeyguardOnlyAfterUnlock()
	{
		launch();
		assertTrue(SoulTakerActivity.sWakeLock.isHeld());
		game.pause();
		assertFalse(SoulTakerActivity.sWakeLock.isHeld());

		// In restricted input mode, resume does not take the wake lock; ACTION_USER_PRESENT takes
		// it once the looper runs.
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		game.resume();
		assertFalse(SoulTakerActivity.sWakeLock.isHeld());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SoulTakerActivity.sWakeLock.isHeld());
	}

	@Test
	public void shortcutIsInstalledOnceAndTStoreMakesNoBilling()
	{
		launch();
		game.pause().stop().destroy();
		// The flag is set before the second launch. Two launches give one shortcut request, no
		// billing handler is made, and Unity hears the other market type.
		AMG.mIsTStoreApp = true;
		launch();
		assertEquals(1, shortcutBroadcasts());
		assertNull(AMG.mIAPHandler);
		AMG.StartService();
		assertEquals(Arrays.asList("tstore"), unity("AMGAndroid_NotifyMarketType"));
	}

	@Test
	public void analyticsSessionFollowsTheActivityAndParametersGoWithTheNextEventOnly()
	{
		launch();
		// The parameter goes with "clear" only, so "retry" logs an empty map. Stopping ends the
		// session, and entries starting "set" are left out.
		AMGFlurryAgent.logEventParam("stage", "3");
		AMGFlurryAgent.logEvent("clear", false);
		AMGFlurryAgent.logEvent("retry", true);
		game.pause().stop();
		List<String> told = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			if (!item.msg.startsWith("set"))
				told.add(item.msg);
		assertEquals(Arrays.asList("onStartSession " + AMGFlurryAgent.mFlurryAppKey, "logEvent clear {stage=3} false",
				"logEvent retry {} true", "onEndSession"), told);
	}

	/** The store installed version 2, whose expansion file still has version 1's name. */
	private File newVersionWithExpansionFile() throws Exception
	{
		// Version 2 is installed while the file in Android/obb/<package> keeps version 1's name.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
		dir.mkdirs();
		new File(dir, "main.1.net.calreto.soulheart.obb").createNewFile();
		return dir;
	}

	private void fireHeartbeat()
	{
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(heartbeat());
		// Idling the main looper lets the activity finish its heartbeat work before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
