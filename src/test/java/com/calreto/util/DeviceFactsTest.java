/*
 * Checks the device facts that AMG and AMGNativeWrapper report: account, phone, market, language
 * and country at StartService, storage sizes, the signature value, network changes, paths and the
 * progress dialog. launchWith seeds the account manager and telephony before launch. mCountryCode
 * is a static, so it is set to null first so that a country from an earlier test cannot carry
 * over.
 */
package com.calreto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import net.calreto.soulheart.AMG;
import net.calreto.soulheart.AppTestBase;
import net.calreto.soulheart.SoulTakerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public class DeviceFactsTest extends AppTestBase
{
	@Test
	public void startServiceSendsEachFactThatIsNotEmpty() throws Exception
	{
		AMGNativeWrapper.mCountryCode = null;
		SoulTakerActivity activity = launchWith("player@example.com", "01012345678", "KR");
		AMG.StartService();
		assertEquals(Arrays.asList("player@example.com"), unity("AMGAndroid_NotifyEmailAddress"));
		assertEquals(Arrays.asList("01012345678"), unity("AMGAndroid_NotifyPhoneNumber"));
		// The market type is "google" because AppTestBase clears mIsTStoreApp, and the SIM country
		// "KR" arrives lowercased.
		assertEquals(Arrays.asList("google"), unity("AMGAndroid_NotifyMarketType"));
		assertEquals(Arrays.asList(Locale.getDefault().getLanguage()), unity("AMGAndroid_NotifyLanguageCode"));
		assertEquals(Arrays.asList("kr"), unity("AMGAndroid_NotifyISOCountryCode"));
		assertEquals("player@example.com", AMG.GetEmailAddress());
		assertEquals("01012345678", AMG.GetPhoneNo());

		// With no line number and no account, a second StartService adds no email or phone message
		// but sends the market type again. A fact is therefore sent only when it is not empty.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number(null);
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		AMG.StartService();
		assertEquals(1, unity("AMGAndroid_NotifyEmailAddress").size());
		assertEquals(1, unity("AMGAndroid_NotifyPhoneNumber").size());
		assertEquals(2, unity("AMGAndroid_NotifyMarketType").size());
	}

	@Test
	public void deviceCapacityGivesFourFiguresInOrderAndMinusOneWithoutExternalStorage()
	{
		launch();
		// Arguments are block count, free blocks and available blocks. The free counts 30 and 140
		// never appear, so each report is total and available blocks, each times the block size.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 30, 40);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 140, 150);
		long block = ShadowStatFs.BLOCK_SIZE;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AMG.UpdateDeviceCapacity();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AMG.UpdateDeviceCapacity();
		// Each report is "dataTotal/dataAvailable/externalTotal/externalAvailable", with -1/-1 for
		// external storage when it is removed.
		assertEquals(Arrays.asList(100 * block + "/" + 40 * block + "/" + 200 * block + "/" + 150 * block,
				100 * block + "/" + 40 * block + "/-1/-1"), unity("AMGAndroid_NotifyDeviceCapacity"));
	}

	@Test
	public void signValueSumsTheDigestsCharacterCodesTwoAtATime() throws Exception
	{
		SoulTakerActivity activity = launch();
		byte[] certificate = "certificate of the game".getBytes("UTF-8");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature(certificate) };

		// SHA-1 gives 20 bytes, which Base64 turns into 28 characters; with the newline the hash
		// has 29.
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate)) + "\n";
		int expected = 0;
		// Each pair of character codes is written side by side and read as one number, so "AB"
		// gives 6566. Fourteen pairs cover indices 0 to 27, and the odd last character, the
		// newline, adds its code 10 alone.
		for (int i = 0; i + 1 < hash.length(); i += 2)
			expected += Integer.parseInt("" + (int) hash.charAt(i) + (int) hash.charAt(i + 1));
		expected += hash.charAt(hash.length() - 1);
		assertEquals(expected, AMG.GetSignValue());
	}

	@Test
	public void networkListenerStartsWithTheAppAndTellsHandlersOfChanges()
	{
		SoulTakerActivity activity = launch();
		final List<Integer> heard = new ArrayList<Integer>();
		// A handler registered with 77 gets a message whose what is 77 when connectivity changes.
		NetworkStatusListener.registerHandler(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				heard.add(msg.what);
			}
		}, 77);
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		// Clearing the mobile network info leaves CheckNetworkIsOn to follow Wi-Fi alone.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

		connectWifi(activity, true);
		assertTrue(AMGNativeWrapper.CheckNetworkIsOn());
		assertEquals(Arrays.asList(77), heard);
		connectWifi(activity, false);
		assertFalse(AMGNativeWrapper.CheckNetworkIsOn());
		// Three broadcasts but two messages: the repeated disconnect changes nothing, so handlers
		// are not told.
		connectWifi(activity, false);
		assertEquals(Arrays.asList(77, 77), heard);
	}

	@Test
	public void nativeHelpersFollowTheirRules() throws Exception
	{
		AMGNativeWrapper.mCountryCode = null;
		// With no account, no line and an empty SIM country, the country falls back to the default
		// locale's, lowercased.
		SoulTakerActivity activity = launchWith(null, null, "");
		assertEquals(Locale.getDefault().getCountry().toLowerCase(), AMGNativeWrapper.getCountryCode());
		assertEquals("V 1.0(U+)", AMGNativeWrapper.CallAppVersionInfo());
		assertFalse(AMGNativeWrapper.FileExistsJNI("no/such/asset.bin"));
		// The external path ends with "/" and names an existing directory.
		String external = AMGNativeWrapper.getExternalPathJNI();
		assertTrue(external.endsWith("/") && new File(external).isDirectory());
		// With external storage removed the download path is ""; once it is mounted, the path
		// holds an "angryblock" directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("", AMGNativeWrapper.getDownloadPathJNI());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(new File(AMGNativeWrapper.getDownloadPathJNI(), "angryblock").isDirectory());
		assertEquals(activity.getPackageName(), AMGNativeWrapper.getPackageNameJNI());

		// Two opens and one close must leave every shown dialog hidden, the first one included.
		AMGNativeWrapper.OpenProgressDialog("Loading", "first");
		AMGNativeWrapper.OpenProgressDialog("Loading", "second");
		AMGNativeWrapper.CloseProgressDialog();
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());
	}

	/**
	 * A null email adds no account; the line and SIM country are set on the application's
	 * telephony before launch.
	 */
	private SoulTakerActivity launchWith(String email, String line, String simCountry)
	{
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		if (email != null)
			shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(line);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(simCountry);
		return launch();
	}

	private static void connectWifi(SoulTakerActivity activity, boolean connected)
	{
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
		// Running the main looper delivers the broadcast, so the listener and its handlers have
		// reacted before the caller asserts.
		activity.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
