// Stand-in for the Play Games client's entry points (com.google.android.gms.games.Games): Play Games
// is not rebuilt. What it is told (achievements, increments, scores) is logged under the tag "Games",
// and its screens' intents name what they show.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games
{
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

	public static final class AchievementsApi
	{
		public void unlock(GoogleApiClient client, String id)
		{
			Log.i("Games", "unlock " + id);
		}

		public void increment(GoogleApiClient client, String id, int numSteps)
		{
			Log.i("Games", "increment " + id + " " + numSteps);
		}

		public Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent(ACTION_SHOW_ACHIEVEMENTS);
		}
	}

	public static final class LeaderboardsApi
	{
		public void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			Log.i("Games", "submitScore " + leaderboardId + " " + score);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			return new Intent(ACTION_SHOW_LEADERBOARDS);
		}
	}
}
