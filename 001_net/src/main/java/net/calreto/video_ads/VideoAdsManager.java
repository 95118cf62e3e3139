/*
 * Owns the video ad provider objects and passes lifecycle events, readiness queries and show
 * requests between them and Unity. onCreate sets the singleton and fills the provider slots, then
 * each lifecycle method passes its event to every slot in index order. updateVideoAdReadyMask
 * builds a bit mask of the ready slots on the UI thread, stores it in m_AdProv and sends it to
 * Unity. showVideoAds later tries only the slots that mask marked. Providers report how a shown ad
 * ended through OnDone_ShowVideoAds or OnDone_VideoAdsCancel, which pass the provider's name on to
 * Unity.
 */
package net.calreto.video_ads;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.calreto.soulheart.SoulTakerActivity;

public class VideoAdsManager
{
	/**
	 * Sets the length of m_VideoAds and bounds every loop here. Bit i of the ready mask stands for
	 * slot i, so with a count of 1 only bit 0 is ever set.
	 */
	public static final int    VIDEOAD_COUNT = 1 ;
	/**
	 * The provider classes read these ids when they set up their SDKs in onCreate.
	 */
	public static final String VUNGLE_APP_ID = "YOUR_VUNGLE_APP_ID";
	public static final String ADCOLONY_APP_ID = "YOUR_ADCOLONY_APP_ID";
	public static final String ADCOLONY_ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";
	public static final String FLURRY_APP_ID   = "YOUR_FLURRY_APP_ID";
	public static final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	public static final String TAPJOY_SECRET_KEY  = "YOUR_TAPJOY_SECRET_KEY";
	
	/**
	 * Stays null until onCreate runs, so Get returns null before then.
	 */
	private static VideoAdsManager ms_Instance = null ;
		

	public VideoAds_Abstract[] m_VideoAds 	= null ;
	/**
	 * Holds the last mask built by updateVideoAdReadyMask and starts at 0; showVideoAds reads it.
	 */
	public int				   m_AdProv 	= 0 ;
	
	///Video Ad Providers
	public static int VIDEOAD_CHARTBOOST = 0 ;
	/**
	 * Gives the slot the AdColony provider is stored in; SetAdsOrder can change it.
	 */
	public static int VIDEOAD_ADCOLONY   = 0 ;
	public static int VIDEOAD_VUNGLE     = 2 ;
	public static int VIDEOAD_FLURRY     = 3 ;
	public static int VIDEOAD_TAPJOY     = 4 ;
		
	
	//======================================================
	//							Forward Functions
	//======================================================
	static public VideoAdsManager Get(){ return ms_Instance  ; }
	
	//======================================================
	//							Main Functions
	//======================================================
	public void onCreate(Bundle savedInstanceState)
	{
		// Provider onCreate methods reach this manager through Get(), so the instance is set
		// before any provider is built.
		ms_Instance = this ; ///MUST FIRST SETTING
		m_VideoAds = new VideoAds_Abstract[VIDEOAD_COUNT] ;

		// Only this slot is filled here; with VIDEOAD_COUNT 1 and the default index 0, that covers
		// the whole array.
		m_VideoAds[VIDEOAD_ADCOLONY] 	= new VideoAds_AdColony() ;

		// Calls through each element without a null check, so every slot must be filled before
		// this loop.
		for (int i = 0; i < VIDEOAD_COUNT; ++ i)
			m_VideoAds[i].onCreate( savedInstanceState ) ;
	}
	//======================================================
	public void onStart()
	{
		
		// This and the other lifecycle forwards need onCreate to have run first; before that,
		// m_VideoAds is still null.
		for (int i = 0; i < VIDEOAD_COUNT; ++ i)
			m_VideoAds[i].onStart() ;
	}
	//======================================================
	public void onStop()
	{
        for (int i = 0; i < VIDEOAD_COUNT; ++ i)
			m_VideoAds[i].onStop() ;
	}
	//======================================================
	public void onResume()
	{
        for (int i = 0; i < VIDEOAD_COUNT; ++ i)
			m_VideoAds[i].onResume() ;
	}
	//======================================================
	public void onPause()
	{
        for (int i = 0; i < VIDEOAD_COUNT; ++ i)
			m_VideoAds[i].onPause() ;
	}
	//======================================================
	public void onDestroy()
	{
        for (int i = 0; i < VIDEOAD_COUNT; ++ i)
			m_VideoAds[i].onDestroy() ;
	}
	
	//======================================================
	//							InterFace Functions
	//======================================================
	public void SetAdsOrder( int[] Orders )	
	{
		// Reads only Orders[1], so a shorter array throws ArrayIndexOutOfBoundsException. The new
		// value is used as a slot index only on the next onCreate, so one outside the slots is ignored.
		if ( Orders[1] >= 0 && Orders[1] < VIDEOAD_COUNT ) VIDEOAD_ADCOLONY = Orders[1] ;
		Log.d( "SetAdsOrder", "VideoAdsManager" ) ;

	}
	//=========================================================

	// Sends the bit mask of providers with a ready ad to Unity
	public void updateVideoAdReadyMask()
	{
		// With no activity, nothing is computed, m_AdProv keeps its old value and Unity gets no
		// message.
		if( SoulTakerActivity.get() == null  )
		{
			return ;
		}
		
		// The mask is built later on the UI thread, so m_AdProv is not yet updated when this
		// method returns.
		SoulTakerActivity.get().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				///Find Works AD
				int AdProvier = 0;
				// Example: if slot 0 reports ready, the mask is 1 << 0 = 1; if nothing is ready it
				// stays 0.
				for( int i=0; i<VIDEOAD_COUNT; ++i )
				{
					if( m_VideoAds[i] != null && m_VideoAds[i].IsReady() )
						AdProvier += ( 1 << i );
					
				}
				// Stored so showVideoAds tries the same slots whose readiness Unity was just told
				// about.
				m_AdProv = AdProvier;
				
				String sSend = String.format("%d", AdProvier);
				// The mask goes to Unity as a decimal string, such as "1", sent to the
				// "NativeVideoAdReadyMask" method.
				UnityPlayer.UnitySendMessage("VideoAdsManager", "NativeVideoAdReadyMask", sSend);
				Log.d("soultaker", "updateVideoAdReadyMask : " + sSend );
			}
		});
		
		
		
	}
	public void showVideoAds( final int iAdProviderMask )
	{
		if( SoulTakerActivity.get() == null  )
		{
			return ;
		}
		
		SoulTakerActivity.get().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Log.d("soultaker", "showVideoEnter" );		
				int i=0;
				// Logs each slot's readiness before any show attempt.
				for( ; i<VIDEOAD_COUNT; ++i )
				{
					Log.d("soultaker", "showVideoReady " + i + " " + m_VideoAds[i].IsReady() );		
				}
				
				
				// Walks the slots in index order and stops at the first one whose Show returns
				// true. If m_AdProv is 0, for instance because no mask was built yet, nothing is
				// shown and Unity gets no message.
				for( i=0; i<VIDEOAD_COUNT; ++i )
				{
					int nInumID = (1<<i);
					if( m_VideoAds[i] != null && ( m_AdProv & nInumID ) != 0 )
					{
						if( m_VideoAds[i].Show() )
						{
							Log.d("soultaker", "showVideoNo : " + i );		
							break;
						}
					}
				}



				
			}
		});	
	}


	///=====================================================
	public void OnDone_ShowVideoAds( final String AdsName )
	{///Called When Video Ads Success
		Log.d("soultaker", "NativeVideoAdsComplete" + AdsName ) ;
		// The provider name, such as "AdColonyAds", is passed to Unity unchanged.
		UnityPlayer.UnitySendMessage("VideoAdsManager", "NativeVideoAdsComplete", AdsName) ;
	}
	///=====================================================
	public void OnDone_VideoAdsCancel( final String AdsName )
	{///Called When Video Ads Cancel
		Log.d("soultaker", "NativeVideoAdsCancel" + AdsName ) ;
		UnityPlayer.UnitySendMessage("VideoAdsManager", "NativeVideoAdsCancel", AdsName) ;
	}
	
}
