/*
 * Covers AMGNativeWrapper's saved data: text saved plain or encrypted with the key from
 * SetCypherKey, ints, clearing a file, and two start-up rules. An empty file name is expected to
 * use "battlesword.default", since values saved under "" are read from that file.
 */
package com.calreto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import net.calreto.soulheart.AMG;
import net.calreto.soulheart.AppTestBase;
import net.calreto.soulheart.SoulTakerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class SavedDataTest extends AppTestBase
{
	@Test
	public void scriptsSaveAndLoadTextEncryptedOrNotAndIntsThenClear()
	{
		SharedPreferences file = launch().getSharedPreferences("battlesword.default", 0);
		AMGNativeWrapper.SetCypherKey("player-key");

		AMGNativeWrapper.SaveData("battlesword.default", "gold", "1200", true);
		// Encrypted text is stored changed and reads back only through LoadData with encryption
		// on.
		assertNotEquals("1200", file.getString("gold", null));
		assertEquals("1200", AMGNativeWrapper.LoadData("battlesword.default", "gold", true));
		AMGNativeWrapper.SaveData("battlesword.default", "nick", "hero", false);
		assertEquals("hero", AMGNativeWrapper.LoadData("battlesword.default", "nick", false));
		AMGNativeWrapper.SaveDataInt("battlesword.default", "stage", 7);
		assertEquals(7, AMGNativeWrapper.LoadDataInt("battlesword.default", "stage"));
		String secret = AMGNativeWrapper.EnCrypteString("text");
		assertEquals("text", AMGNativeWrapper.DeCrypteString(secret));

		// After ClearPrefData, ints load as 0 and the text is gone.
		AMGNativeWrapper.ClearPrefData("battlesword.default");
		assertEquals(0, AMGNativeWrapper.LoadDataInt("battlesword.default", "stage"));
		assertNull(file.getString("gold", null));
	}

	@Test
	public void anotherKeyLoadsNothingAndAnEmptyNameSavesNothingAndAnEmptyFileIsTheDefault()
	{
		SharedPreferences file = launch().getSharedPreferences("battlesword.default", 0);
		AMGNativeWrapper.SetCypherKey("player-key");
		AMGNativeWrapper.SaveData("", "gold", "1200", true);
		// Under another key the saved text does not decrypt. LoadData then answers "" rather than
		// failing, as DeCrypteString does for text that was never encrypted.
		AMGNativeWrapper.SetCypherKey("other-key");
		assertEquals("", AMGNativeWrapper.LoadData("", "gold", true));
		assertEquals("", AMGNativeWrapper.DeCrypteString("not encrypted"));

		// An empty key saves nothing, for text or ints alike, while a named int is stored as a
		// real int.
		AMGNativeWrapper.SaveData("", "", "lost", false);
		AMGNativeWrapper.SaveDataInt("", "", 3);
		assertFalse(file.contains(""));
		AMGNativeWrapper.SaveDataInt("", "stage", 4);
		assertEquals(4, file.getInt("stage", 0));
	}

	@Test
	public void anAmazonDeviceGetsNoBillingHandler()
	{
		// mIAPHandler is a static, so it is cleared first; on this manufacturer, launch is
		// expected to leave it null.
		AMG.mIAPHandler = null;
		ShadowBuild.setManufacturer("Amazon");
		launch();
		assertNull(AMG.mIAPHandler);
	}

	@Test
	public void flurryKeyComesFromTheMetaDataWhenThereIsOne()
	{
		SoulTakerActivity activity = launch();
		// Without meta-data the key set in code stays. Once FLURRY_APPKEY is in the application
		// meta-data, onCreate takes that value instead.
		AMGFlurryAgent.setAppKey("built-in");
		AMGFlurryAgent.onCreate();
		assertEquals("built-in", AMGFlurryAgent.mFlurryAppKey);

		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("FLURRY_APPKEY", "from-manifest");
		AMGFlurryAgent.onCreate();
		assertEquals("from-manifest", AMGFlurryAgent.mFlurryAppKey);
	}
}
