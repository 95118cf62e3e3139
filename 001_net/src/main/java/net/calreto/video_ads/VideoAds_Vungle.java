/*
 * Wraps the Vungle SDK as one provider slot. onCreate builds an event listener, starts the shared
 * VunglePub instance with VUNGLE_APP_ID and attaches the listener. IsReady asks the SDK whether a
 * cached ad is available, and Show plays an incentivized ad with sound. The listener turns each
 * finished video view into a complete or cancel report to the manager. Pause and resume are passed
 * on to the SDK.
 */
package net.calreto.video_ads;

import android.os.Bundle;
import android.util.Log;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import net.calreto.soulheart.SoulTakerActivity;

public class VideoAds_Vungle extends VideoAds_Abstract
{
	private VunglePub 					   m_VunglePub 		= null ;
	private boolean   					   m_bVungleReady   = true ;
	private EventListener 				   m_EventListener 	= null ;
	
	//=================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		if( SoulTakerActivity.get() == null )
			Log.d( "onCreate", "SoulTakerActivity = null" ) ;
		
		// The listener is built first so it can be attached right after init.
		m_EventListener = new EventListener(){
			 
			@Override
		    public void onAdStart() {
		       // Called before playing an ad
			}
			@Override
		    public void onAdUnavailable(String reason) {
		    	m_bVungleReady = false ;
		    	Log.d( "onAdUnavailable", "Vungle" ) ;
		    }
			@Override
		    public void onAdEnd() {
		       // Called when ad playback completes and the user is brought back to your application
		    }
			@Override
		    public void onCachedAdAvailable() {
				m_bVungleReady = true ;
		    	Log.d( "onCachedAdAvailable", "Vungle" ) ;
		       // Called when an ad has been cached and is available to play
			}
			// A full view reports complete and any other view reports cancel, both under the name
			// "VungleVideoAds".
			@Override
		    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) 
			{
		       // Called when a video completes whether the user views the full video or skips the ad
				if (isCompletedView)
					VideoAdsManager.Get().OnDone_ShowVideoAds("VungleVideoAds") ;
				else
					VideoAdsManager.Get().OnDone_VideoAdsCancel("VungleVideoAds") ;
		    }
		};
		
		// getInstance returns the SDK's shared publisher object, which is then set up with the
		// activity and app id.
		m_VunglePub  = VunglePub.getInstance();
		m_VunglePub.init(SoulTakerActivity.get(), VideoAdsManager.Get().VUNGLE_APP_ID);
		m_VunglePub.setEventListener( m_EventListener );
		
		
		Log.d( "onCreate", "Vungle" ) ;
	}	
	//=================================================================================
	@Override
	public void onStart() 
	{
		Log.d( "onStart", "Vungle" ) ;
	}
	//=================================================================================
	@Override
	public void onStop() 
	{
		Log.d( "onStop", "Vungle" ) ;
	}
	//=================================================================================
	@Override
	public void onResume() 
	{
		// Before onCreate, m_VunglePub is null and nothing is passed on to the SDK.
		if (m_VunglePub != null)
			m_VunglePub.onResume();
		Log.d( "onResume", "Vungle" ) ;
	}
	//=================================================================================
	@Override
	public void onPause() 
	{
		if (m_VunglePub != null)
			m_VunglePub.onPause();
		Log.d( "onPause", "Vungle" ) ;
	}
	//=================================================================================
	@Override
	public void onDestroy() 
	{
	}
	
	
	
	
	//=================================================================================
	@Override
	public boolean IsReady() 
	{
		if (m_VunglePub != null)
		{
	        // Readiness comes straight from the SDK's cache on each call.
	        if(m_VunglePub.isCachedAdAvailable())
	        {
	        	Log.d("soultaker", "IsReady Vungle Succeed ") ;
				return true ;
	        }
	        else
	        	Log.d("soultaker", "IsReady Vungle Failed ") ;
		}
		
		return false ;
	}
	//=================================================================================
	@Override
	public boolean Show() 
	{
		if ( m_VunglePub == null )
			return false ;
		
		// A new config is built for each play, marking it incentivized with sound on.
		AdConfig overrideConfig = new AdConfig();
		overrideConfig.setIncentivized(true);
		overrideConfig.setSoundEnabled(true);
	    m_VunglePub.playAd(overrideConfig);
	    
	    Log.d( "Show", "Vungle" ) ;
		// Returns true once playAd has been called, without checking the cache; the manager only
		// calls Show on slots its last mask marked ready.
		return true ;
	}
	
	
	
}
