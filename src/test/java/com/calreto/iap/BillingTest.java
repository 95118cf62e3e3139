/*
 * Walks in-app purchases through AMG, the plugin's UnityAMGActivity and AMGInAppBridge, checking
 * what Unity hears and what stays in the "iab_store" preferences. A purchase opens the store
 * screen with its sku, and pay answers that screen with a paid purchase. Unity is then told
 * "json&signature", and the purchase is held until a confirm. mbNowProcessing marks work done on a
 * thread of its own, so the tests poll it with await before checking the store file.
 */
package com.calreto.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calreto.soulheartunityamgplugin.UnityAMGActivity;

import net.calreto.soulheart.AMG;
import net.calreto.soulheart.AppTestBase;
import net.calreto.soulheart.SoulTakerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class BillingTest extends AppTestBase
{
	@Test
	public void gamePurchaseSucceedsIsConfirmedAndANewOneCanStart() throws Exception
	{
		SoulTakerActivity activity = launch();
		// InitBillingService has to come first: the third test shows that a purchase made before
		// it starts no screen.
		AMG.InitBillingService("public-key");
		AMG.PurchaseItem(7, "gem_10");
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("gem_10", screen.intent.getStringExtra("sku"));

		String json = pay(activity, screen, "tok-1");
		// Success reaches Unity as the purchase JSON and the signature, joined by "&".
		assertEquals(Arrays.asList(json + "&sig-tok-1"), unity("AMGAndroid_NotifyIAPSuccess"));
		// The confirm works on another thread. Once mbNowProcessing drops, the held purchase is
		// expected to be gone and the preferences file empty.
		AMG.ConfirmPurchase("sig-tok-1");
		await(() -> !AMGInAppBridge.mbNowProcessing);
		assertTrue(activity.getSharedPreferences("iab_store", 0).getAll().isEmpty());

		// With the earlier purchase confirmed, a new purchase opens the store screen again.
		AMG.PurchaseItem(8, "gem_20");
		assertEquals("gem_20", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("sku"));
	}

	@Test
	public void pluginPurchaseGoesThroughUnityAMGActivity() throws Exception
	{
		SoulTakerActivity activity = launch();
		// StartService starts the plugin's activity. Building it from that started intent gives
		// the instance that makes the plugin's purchases.
		com.calreto.soulheartunityamgplugin.AMG.StartService();
		UnityAMGActivity plugin = Robolectric.buildActivity(UnityAMGActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		com.calreto.soulheartunityamgplugin.AMG.InitBillingService("public-key");

		// ItemPurchase answers true when it starts the store screen.
		assertTrue(plugin.ItemPurchase(3, "gem_50"));
		String json = pay(plugin, shadowOf(plugin).getNextStartedActivityForResult(), "tok-3");
		assertEquals(Arrays.asList(json + "&sig-tok-3"), unity("AMGAndroid_NotifyIAPSuccess"));
		plugin.ConfirmInAppOk("sig-tok-3");
		await(() -> !AMGInAppBridge.mbNowProcessing);
		assertTrue(plugin.getSharedPreferences("iab_store", 0).getAll().isEmpty());
	}

	@Test
	public void noPurchaseBeforeInitAndACancelOrAnotherFailureIsReported()
	{
		SoulTakerActivity activity = launch();
		AMG.PurchaseItem(1, "gem_10");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		AMG.InitBillingService("public-key");
		// A cancel is reported with 1 and any other non-OK result, here RESULT_FIRST_USER, with 0.
		// Each report is "id&sku&code", and processing ends after either one.
		AMG.PurchaseItem(7, "gem_10");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		AMG.PurchaseItem(8, "gem_20");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
		assertEquals(Arrays.asList("7&gem_10&1", "8&gem_20&0"), unity("AMGAndroid_NotifyIAPFail"));
		assertFalse(AMGInAppBridge.mbNowProcessing);
	}

	@Test
	public void anUnconfirmedPurchaseBlocksTheNextUntilAConfirmAndIsReplayedAfterInit() throws Exception
	{
		SoulTakerActivity activity = launch();
		AMG.InitBillingService("public-key");
		AMG.PurchaseItem(7, "gem_10");
		String json = pay(activity, shadowOf(activity).getNextStartedActivityForResult(), "tok-7");

		// A paid purchase that is not yet confirmed makes ItemPurchase refuse the next one.
		assertFalse(AMGInAppBridge.ItemPurchase(9, "gem_30"));
		// Any confirm, even one whose signature matches nothing, ends processing and lets a new
		// purchase start. The unmatched purchase stays stored, as the replay below shows.
		AMG.ConfirmPurchase("another-signature");
		assertFalse(AMGInAppBridge.mbNowProcessing);
		assertTrue(AMGInAppBridge.ItemPurchase(9, "gem_30"));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		// The activity is destroyed and relaunched, and billing is initialised again. The
		// unconfirmed tok-7 purchase is then expected to reach Unity again, twice in all, and
		// await is needed because that report comes from another thread.
		game.pause().stop().destroy();
		launch();
		AMG.InitBillingService("public-key");
		await(() -> unity("AMGAndroid_NotifyIAPSuccess").size() == 2);
		assertEquals(Arrays.asList(json + "&sig-tok-7", json + "&sig-tok-7"), unity("AMGAndroid_NotifyIAPSuccess"));
	}

	/** The store's purchase screen answers with a paid purchase, as only a test can make it do. */
	private static String pay(Activity activity, ShadowActivity.IntentForResult screen, String token)
	{
		// Echoes the sku and developerPayload that the screen was opened with, so the bridge sees
		// the purchase it asked for. The signature is "sig-" plus the token, as the success
		// asserts expect.
		String json = "{\"orderId\":\"order-" + token + "\",\"productId\":\"" + screen.intent.getStringExtra("sku")
				+ "\",\"purchaseToken\":\"" + token + "\",\"developerPayload\":\"" + screen.intent.getStringExtra("developerPayload") + "\"}";
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig-" + token);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, data);
		return json;
	}
}
