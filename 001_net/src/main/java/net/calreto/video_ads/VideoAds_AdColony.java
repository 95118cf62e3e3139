/*
 * Wraps the AdColony SDK as one provider slot. onCreate configures the SDK with the manager's app
 * and zone ids, then registers this object both for SDK events and as the listener of a single
 * V4VC ad for the zone. IsReady and Show both ask that ad whether it is ready. Pause and resume
 * reach the SDK only once that ad exists. The outcome of a show reaches the manager later through
 * the reward and attempt-finished callbacks, not through Show's return value.
 */
package net.calreto.video_ads;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import net.calreto.soulheart.SoulTakerActivity;

/**
 * Shows an AdColony V4VC ad for ADCOLONY_ZONE_ID. A reward is reported to the manager as complete,
 * an attempt that ends unshown or skipped as a cancel.
 */
public class VideoAds_AdColony extends VideoAds_Abstract implements AdColonyAdListener, AdColonyV4VCListener, AdColonyAdAvailabilityListener
{
	/**
	 * Stays null until onCreate builds it; every method that uses it checks for null first.
	 */
	private AdColonyV4VCAd m_AdColonyVideo = null ;
		
	//=================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// This only logs; the calls below still pass whatever SoulTakerActivity.get() returns.
		if( SoulTakerActivity.get() == null )
			Log.d( "onCreate", "SoulTakerActivity = null" ) ;
		
        AdColony.configure( SoulTakerActivity.get(), "version:1.0,store:google", VideoAdsManager.Get().ADCOLONY_APP_ID, VideoAdsManager.Get().ADCOLONY_ZONE_ID);
        AdColony.addAdAvailabilityListener( this );
        // On devices that are not tablets, the activity is locked to portrait.
        if ( !AdColony.isTablet()) SoulTakerActivity.get().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        AdColony.addV4VCListener( this );
        // withListener(this) makes onAdColonyAdStarted and onAdColonyAdAttemptFinished come to
        // this object.
        m_AdColonyVideo = new AdColonyV4VCAd( VideoAdsManager.Get().ADCOLONY_ZONE_ID ).withListener( this );
        
		Log.d( "onCreate", "AddColony" ) ;
	}	
	//=================================================================================
	@Override
	public void onStart() 
	{
		Log.d( "onStart", "AddColony" ) ;
	}
	//=================================================================================
	@Override
	public void onStop() 
	{
		Log.d( "onStop", "AddColony" ) ;
	}
	//=================================================================================
	@Override
	public void onResume() 
	{
		// AdColony.resume and AdColony.pause are called only after onCreate has built the ad.
		if (m_AdColonyVideo != null) AdColony.resume( SoulTakerActivity.get() );
		Log.d( "onResume", "AddColony" ) ;
	}
	//=================================================================================
	@Override
	public void onPause() 
	{
		if (m_AdColonyVideo != null) AdColony.pause();
		Log.d( "onPause", "AddColony" ) ;
	}
	//=================================================================================
	@Override
	public void onDestroy() 
	{
	}
	
	
	//=================================================================================
	@Override
	public void onAdColonyAdAvailabilityChange(boolean arg0, String arg1) 
	{
		// Availability changes are only logged; readiness is polled through IsReady instead.
		Log.d( "onAdColonyAdAvailabilityChange", "AddColony" ) ;
	}
	
	//=================================================================================
	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward arg0) 
	{
		// A granted reward is what reports a completed view, under the name "AdColonyAds".
		VideoAdsManager.Get().OnDone_ShowVideoAds("AdColonyAds") ;
		Log.d( "onAdColonyV4VCReward", "AddColony" ) ;
	}
	//=================================================================================
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd arg0) 
	{
		// An attempt that was shown and not skipped sends nothing from here; its completion comes
		// through the reward callback.
		if ( !arg0.shown() || arg0.skipped() ) VideoAdsManager.Get().OnDone_VideoAdsCancel("AdColonyAds") ;
		Log.d( "onAdColonyAdAttemptFinished", "AddColony" ) ;
	}
	//=================================================================================
	@Override
	public void onAdColonyAdStarted(AdColonyAd arg0)
	{
		Log.d( "onAdColonyAdStarted", "AddColony" ) ;
	}
	
	//=================================================================================
	@Override
	public boolean IsReady() 
	{
		// Stays false when the ad has not been built or has nothing loaded.
		boolean bIsReady = false ;
		
		if (m_AdColonyVideo != null)
		{
			if ( m_AdColonyVideo.isReady() )
			{
				Log.d("soultaker", "IsReady AddColony Succeed ") ;
				bIsReady = true ;
			}
			else
				Log.d("soultaker", "IsReady AddColony Failed ") ;
		}
		
		return bIsReady ;
	}
	//=================================================================================
	@Override
	public boolean Show() 
	{
		// With no ad loaded it returns false, so the manager tries the next provider.
		if (m_AdColonyVideo == null || !m_AdColonyVideo.isReady())
			return false ;
				
		m_AdColonyVideo.show() ;
					
		Log.d( "Show", "AddColony" ) ;
		// Returning true only means playback was started; the result arrives later through the
		// listener callbacks.
		return true ;
	}
	
	
	
}
