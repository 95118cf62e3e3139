/*
 * Drives Play Games sign-in through AMG's static calls and checks what reaches Unity, the "Games"
 * log and the saved data. Each test launches the game and starts sign-in. That opens the account
 * choice, which AMGGPGWrapper starts with RC_RESOLVE, and the result handed back decides whether
 * later calls act or only log. Saved accounts are keyed by the current version tag, so calling
 * SetVersionType before saving or loading decides which account is seen.
 */
package com.calreto.gpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import net.calreto.soulheart.AMG;
import net.calreto.soulheart.AppTestBase;
import net.calreto.soulheart.SoulTakerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayGamesTest extends AppTestBase
{
	@Test
	public void signInThenAchievementsScoresScreensAndSignOut()
	{
		SoulTakerActivity activity = launch();
		AMG.GPGSignIn();
		// The first connect needs the user's account choice, so it ends in a started resolution
		// rather than a connection; 5000 is RC_RESOLVE.
		ShadowActivity.IntentForResult choice = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(5000, choice.requestCode);
		assertFalse(AMG.GPGIsSigned());
		// RESULT_OK makes onActivityResult connect again, and onConnected reports success, which
		// Unity receives as "success".
		shadowOf(activity).receiveResult(choice.intent, Activity.RESULT_OK, null);
		assertTrue(AMG.GPGIsSigned());
		assertEquals(Arrays.asList("success"), unity("AMGAndroid_NotifyGPGSignResult"));

		// All three calls are expected in the "Games" log in call order, as verb and id, followed
		// by the amount for increments and scores.
		AMG.GPGUnlockAchievement("first_win");
		AMG.GPGAddAchievementScore("hundred_wins", 3);
		AMG.GPGSubmitLeaderBoardScore("high_score", 4200);
		assertEquals(Arrays.asList("unlock first_win", "increment hundred_wins 3", "submitScore high_score 4200"), gamesLog());
		AMG.GPGOpenAchievements();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		AMG.GPGOpenLeaderBoards();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// The account comes back as "account&id", the form that setAccount writes.
		AMG.saveAccount("player@example.com", "g123");
		assertEquals("player@example.com&g123", AMG.loadAccount());

		// Signing out disconnects the client, and GPGIsSigned is expected to turn false.
		AMG.GPGSignOut();
		assertFalse(AMG.GPGIsSigned());
	}

	@Test
	public void aCancelledChoiceFailsAndCallsWhileSignedOutOnlyLog()
	{
		SoulTakerActivity activity = launch();
		AMG.GPGSignIn();
		// A cancelled choice takes the else branch of onActivityResult: the client disconnects and
		// onSignInFailed reaches Unity as "fail".
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("fail"), unity("AMGAndroid_NotifyGPGSignResult"));
		assertFalse(AMG.GPGIsSigned());

		// While signed out, none of these calls is expected to log, open a screen or save an
		// account. loadAccount still answers "" because it turns LoadData's "0" into "".
		AMG.GPGUnlockAchievement("first_win");
		AMG.GPGAddAchievementScore("hundred_wins", 3);
		AMG.GPGSubmitLeaderBoardScore("high_score", 4200);
		AMG.GPGOpenAchievements();
		AMG.GPGOpenLeaderBoards();
		AMG.saveAccount("player@example.com", "g123");
		assertTrue(gamesLog().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("", AMG.loadAccount());
	}

	@Test
	public void eachVersionTagKeepsItsAccountAndTheSyncFlagToggles()
	{
		SoulTakerActivity activity = launch();
		AMG.GPGSignIn();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Version types 0 and 3 are expected to pick different tags. The account saved under 0 is
		// therefore unseen under 3 and survives the save made there.
		AMG.SetVersionType(0);
		AMG.saveAccount("live@example.com", "g1");
		AMG.SetVersionType(3);
		assertEquals("", AMG.loadAccount());
		AMG.saveAccount("dev@example.com", "g2");
		AMG.SetVersionType(0);
		assertEquals("live@example.com&g1", AMG.loadAccount());

		// The flag starts at 0. toggleSyncAccount writes 1 when it reads 0 and 0 otherwise, so two
		// toggles return to 0, and setting sync mode true gives 1.
		assertEquals(0, AMG.getGPGAccountSync());
		AMG.ToggleGPGAccountSync();
		assertEquals(1, AMG.getGPGAccountSync());
		AMG.ToggleGPGAccountSync();
		assertEquals(0, AMG.getGPGAccountSync());
		AMG.setGPGSyncMode(true);
		assertEquals(1, AMG.getGPGAccountSync());
	}

	/**
	 * Collects the text of each entry logged under the "Games" tag, in log order.
	 */
	private static List<String> gamesLog()
	{
		List<String> told = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Games"))
			told.add(item.msg);
		return told;
	}
}
