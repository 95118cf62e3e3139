/*
 * Wraps Flurry full-screen ads as one provider slot, using the ad space "Soul Taker" hosted in a
 * FrameLayout. onCreate initializes FlurryAds and registers this object as its listener. onStart
 * opens a Flurry session and fetches an ad, and onStop removes the ad and ends the session.
 * IsReady fetches again and caches whether an ad is ready, and Show displays only when that cached
 * value is true, so IsReady must run first. The open, video-completed and closed callbacks
 * together decide whether the manager hears complete or cancel.
 */
package net.calreto.video_ads;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import net.calreto.soulheart.SoulTakerActivity;

public class VideoAds_Flurry extends VideoAds_Abstract implements FlurryAdListener
{
	/**
	 * Stays null until onCreate creates it; until then IsReady and Show return false.
	 */
	FrameLayout   		 m_AdLayout ;
	/**
	 * The same name is passed to every fetch, ready check, display and remove call, so they all
	 * refer to one ad space.
	 */
	String    			 m_AdSpaceName       = "Soul Taker" ;
	/**
	 * Holds the result of the last IsReady call; Show reads it instead of asking the SDK again.
	 */
	boolean 			 m_IsReady 			 = false ;
	/**
	 * Cleared when the ad opens, set by onVideoCompleted, and read in onAdClosed.
	 */
	boolean 			 m_IsVideoComplete 	 = false ;
	/**
	 * When true, onCreate turns on Flurry test ads.
	 */
	boolean 			 m_IsTest = false ;
	//=================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		if( SoulTakerActivity.get() == null )
			Log.d( "onCreate", "SoulTakerActivity = null" ) ;
		
		// The layout is passed to every fetch, display and remove call.
		m_AdLayout = new FrameLayout( SoulTakerActivity.get() ) ;
		////////////////////////////////////////////////
		/// Setting
		////////////////////////////////////////////////
		FlurryAds.initializeAds( SoulTakerActivity.get() ) ;
		FlurryAds.setAdListener( this ) ;
		if (m_IsTest == true)
			FlurryAds.enableTestAds(true);
		
		Log.d( "onCreate", "Flurry" ) ;
	}	
	//=================================================================================
	@Override
	public void onStart() 
	{
		// A session opens with FLURRY_APP_ID on each start, and the fetch that follows gives an ad
		// time to load before the first IsReady.
		FlurryAgent.onStartSession( SoulTakerActivity.get(), VideoAdsManager.Get().FLURRY_APP_ID );
		FlurryAds.fetchAd( SoulTakerActivity.get(), m_AdSpaceName, m_AdLayout, FlurryAdSize.FULLSCREEN ) ;
		Log.d( "onStop", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void onStop() 
	{
		// The ad is removed before the session ends, undoing what onStart set up.
		FlurryAds.removeAd( SoulTakerActivity.get(), m_AdSpaceName, m_AdLayout );
		FlurryAgent.onEndSession( SoulTakerActivity.get() );
		Log.d( "onStop", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void onResume() 
	{
		Log.d( "onResume", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void onPause() 
	{
		Log.d( "onPause", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void onDestroy() 
	{
	}
	
	
	//=================================================================================
	@Override
	public void onAdClosed(String space)
	{
		// Reports complete only if onVideoCompleted fired after the last open. Otherwise
		// it reports a cancel. Both paths use the name "FlurryVideoAds".
		if ( m_IsVideoComplete == true )
			VideoAdsManager.Get().OnDone_ShowVideoAds("FlurryVideoAds") ;
		else
			VideoAdsManager.Get().OnDone_VideoAdsCancel("FlurryVideoAds") ;
		
		Log.d( "onAdClosed", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void onVideoCompleted(String space) 
	{
		// Marks the current view as watched to the end, which onAdClosed then reports as complete.
		m_IsVideoComplete = true ;
		Log.d( "onVideoCompleted", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void spaceDidReceiveAd(String space) 
	{/// Video Loading Complete
	}
	//=================================================================================
	@Override
	public void onAdClicked(String space) 
	{
		// A click leaves the flag alone, so a video watched to the end still reports complete.
		Log.d( "onAdClicked", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void onRenderFailed(String space) 
	{
		Log.d( "onAdClicked", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public boolean shouldDisplayAd(String space, FlurryAdType type) 
	{
		Log.d( "shouldDisplayAd", "Flurry" ) ;
		// Returning true lets Flurry display every ad type in any space.
		return true ;
	}
	//=================================================================================
	@Override
	public void onApplicationExit(String space) 
	{
		Log.d( "onApplicationExit", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void onAdOpened(String space) 
	{
		// Clearing the flag here stops a completion from an earlier view from counting for this
		// one.
		m_IsVideoComplete = false ;
		Log.d( "onAdOpened", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void onRendered(String space) 
	{	
		Log.d( "onRendered", "Flurry" ) ;
	}
	//=================================================================================
	@Override
	public void spaceDidFailToReceiveAd(String space) 
	{
		Log.d( "spaceDidFailToReceiveAd", "Flurry" ) ;
	}
	
	//=================================================================================
	@Override
	public boolean IsReady() 
	{
		if (m_AdLayout == null)
			return false ;
		
		// Each readiness check also asks Flurry to fetch an ad, then reads the ready state as it
		// is at that moment.
		FlurryAds.fetchAd( SoulTakerActivity.get(), m_AdSpaceName, m_AdLayout, FlurryAdSize.FULLSCREEN ) ;
		if ( FlurryAds.isAdReady( m_AdSpaceName ) )
		{
			Log.d("soultaker", "IsReady Flurry Succeed ") ;
			// Caches the result so the next Show can go ahead.
			m_IsReady = true ;
			
		}
		else
		{
			Log.d("soultaker", "IsReady Flurry Failed ") ;
			m_IsReady = false ;
			return false ;
		}
		
		return true ;		
	}
	//=================================================================================
	@Override
	public boolean Show() 
	{
		if (m_AdLayout == null)
			return false ;
		
		// The SDK is not asked again here, so the answer from the latest IsReady decides.
		if (m_IsReady == false)
		{
			Log.d( "Show", "FlurryAd Failed" ) ;
			return false ;
		}
		
		// The outcome is reported later through onAdOpened, onVideoCompleted and onAdClosed.
		FlurryAds.displayAd( SoulTakerActivity.get(), m_AdSpaceName, m_AdLayout ) ;
		Log.d( "Show", "Flurry Secceed" ) ;
		return true ;
	}
	
}
