/*
 * Launches SoulTakerActivity through the base class's launch helper and checks what follows. The
 * first test checks the landscape request, the base class's counts, that AMG.mIAPHandler is set,
 * and the market value that the unity helper gives after AMG.StartService. The second follows the
 * plugin's StartService to the UnityAMGActivity it asks for, builds that activity, and checks its
 * statics and a SaveData write.
 */
package net.calreto.soulheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.calreto.soulheartunityamgplugin.UnityAMGActivity;
import com.calreto.util.AMGUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class StartTest extends AppTestBase
{
	@Test
	public void launchedTheGameAsksForLandscapeAndSetsAMGUp()
	{
		SoulTakerActivity activity = launch();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(1, shortcutBroadcasts());
		assertNotNull(heartbeat());
		assertNotNull(AMG.mIAPHandler);
		AMG.StartService();
		assertEquals(Arrays.asList("google"), unity("AMGAndroid_NotifyMarketType"));
	}

	@Test
	public void pluginStartServiceOpensUnityAMGActivityWhichTellsTheGame()
	{
		SoulTakerActivity activity = launch();

		com.calreto.soulheartunityamgplugin.AMG.StartService();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnityAMGActivity.class.getName(), opened.getComponent().getClassName());
		// The activity is built from the intent that StartService started, not a fresh one, so
		// UnityAMGActivity gets whatever extras the plugin put in it.
		UnityAMGActivity plugin = Robolectric.buildActivity(UnityAMGActivity.class, opened).setup().get();

		assertEquals(Arrays.asList("success"), unity("onCreate"));
		assertTrue(UnityAMGActivity.mLoaded);
		assertNotNull(UnityAMGActivity.mIAPHandler);
		AMGUtil.SaveData("", "k", "v", false);
		assertEquals("v", plugin.getSharedPreferences("battlesword.default", 0).getString("k", null));
	}
}
