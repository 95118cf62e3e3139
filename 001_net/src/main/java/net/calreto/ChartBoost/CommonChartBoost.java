/*
 * Wraps the Chartboost SDK for the game: it starts the SDK, forwards the activity lifecycle, and
 * checks or shows rewarded videos at "Main Menu" and interstitials at "Leaderboard". The delegate
 * relays display and dismiss events to Unity objects as sound off/on messages and reports cached
 * or completed videos to VideoAdsManager. onCreate must run before the other calls, since it
 * starts the SDK and installs the delegate.
 */
package net.calreto.ChartBoost;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.unity3d.player.UnityPlayer;

import net.calreto.soulheart.SoulTakerActivity;
import net.calreto.video_ads.VideoAdsManager;

public class CommonChartBoost
{		
	/**
	 * Set when a rewarded video completes and read when it is dismissed, so the reward depends on
	 * both callbacks arriving for the same video.
	 */
	private boolean m_bIsFullyWatched = false;
	
	/**
	 * A null SoulTakerActivity is only logged. Start-up still continues with that value.
	 */
	public void onCreate(Bundle savedInstanceState)
    {
		if (SoulTakerActivity.get() == null) 
		{
            Log.d("onCreate", "SoulTakerActivity = null");
        }
		
		Chartboost.startWithAppId(SoulTakerActivity.get(), CHARTBOOST_APP_KEY, CHARTBOOST_APP_SIGN);
		Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        Chartboost.setDelegate(delegate);
        Chartboost.onCreate(SoulTakerActivity.get());               
        
        Log.d("onCreate", "ChartBoost");
    }
    
    /**
     * Each lifecycle method passes the current SoulTakerActivity to the matching Chartboost call.
     */
    public void onStart()
    {
    	Chartboost.onStart(SoulTakerActivity.get());
    	Log.d("onStart", "ChartBoost");
    }
    
    public void onStop()
    {
    	Chartboost.onStop(SoulTakerActivity.get());
    	Log.d("onStop", "ChartBoost");
    }
    
    public void onResume()
    {
    	Chartboost.onResume(SoulTakerActivity.get());
    	Log.d("onResume", "ChartBoost");
    } 
    
    public void onPause() 
    {
    	Chartboost.onPause(SoulTakerActivity.get());
    	Log.d("onPause", "ChartBoost");
    }
    
    /**
     * Returns Chartboost's answer, so the caller can tell whether the SDK handled the back press.
     */
    public boolean onBackPressed() 
    {
    	Log.d("onBackPressed", "ChartBoost");
    	return Chartboost.onBackPressed();
    }
    
    public void onDestroy()
    {
    	Chartboost.onDestroy(SoulTakerActivity.get());
    }

    /**
     * When no video is cached it also starts caching one, so a later call can return true.
     * didCacheRewardedVideo then notifies VideoAdsManager.
     */
    public static boolean IsVideoReady()
    {
    	boolean ret = false;
    	
    	if( Chartboost.hasRewardedVideo("Main Menu"))
    	{
    		Log.d("soultaker", "IsReady ChartBoost Succeed ");
    		ret = true;
    	}
    	else
    	{
    		Chartboost.cacheRewardedVideo("Main Menu");
    		Log.d("soultaker", "IsReady ChartBoost Failed ");
    		ret = false;
    	}
    	
    	return ret;
    }
    
    /**
     * Shows nothing and returns false unless a video is already cached. Unlike IsVideoReady, it
     * does not start caching.
     */
    public static boolean ShowVideo()
    {
    	Log.d("Show", "ChartBoost");
    	
    	boolean ret = false;
        if( Chartboost.hasRewardedVideo("Main Menu"))
        {
        	Chartboost.showRewardedVideo("Main Menu");
        	ret = true;
        } 
        
        return ret;
    }    
    
	public static void LoadInterstitial()
	{		
	}
	
	public static boolean IsInterstitialReady()
	{
		return Chartboost.hasInterstitial("Leaderboard");
	}
	
	/**
	 * Returns true only when an interstitial was cached and the show call was made.
	 */
	public static boolean ShowInterstitial()
    {		
		boolean ret = false;
    	
        if( IsInterstitialReady() )
        {
        	Chartboost.showInterstitial("Leaderboard");
        	ret = true;
        }        
        
        return ret;
    }    
	
    private static final String CHARTBOOST_APP_KEY = "YOUR_CHARTBOOST_APP_ID";
    private static final String CHARTBOOST_APP_SIGN = "YOUR_CHARTBOOST_APP_SIGNATURE";
    
    /**
     * Returning true from the should-methods lets every request and display go ahead.
     */
    private ChartboostDelegate delegate = new ChartboostDelegate() 
    {               
        public boolean shouldRequestInterstitial(String location) 
        {          
            return true;
        }

        public boolean shouldDisplayInterstitial(String location) 
        {        	        	                        	
            return true;
        }
        
        @Override
        public void didDismissInterstitial(String location) 
        {        	
        	// "SoundOn" pairs with the "SoundOff" sent in didDisplayInterstitial, so game audio
        	// resumes after the ad.
        	UnityPlayer.UnitySendMessage("InterstitialAdsManager", "NativeInterstitialEnd", "SoundOn");
        	Log.d("didDismissInterstitial", "ChartBoost");            
        }

        @Override
        public void didCloseInterstitial(String location) 
        {
        }

        @Override
        public void didClickInterstitial(String location) 
        {                  
        }
                       
                                    
        @Override
		public void didDisplayInterstitial(String location) 
        {        			    	
        	UnityPlayer.UnitySendMessage("InterstitialAdsManager", "NativeInterstitialStart", "SoundOff");
        	Log.d("didDisplayInterstitial", "ChartBoost");
		}

        
		@Override
		public boolean shouldRequestMoreApps(String location) 
		{			
			return true;
		}

		@Override
		public boolean shouldDisplayMoreApps(String location) 
		{			
			return true;
		}

		@Override
		public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) 
		{                		    
		    // Shows the failure as a toast on SoulTakerActivity.
		    Toast.makeText(SoulTakerActivity.get(), "MORE APPS REQUEST FAILED - " + error.name(), Toast.LENGTH_SHORT).show();		    
		}

		@Override
		public void didCacheMoreApps(String location) 
		{                        		    
		}
		
		@Override
		public void didDismissMoreApps(String location) 
		{                		
		}		

		@Override
		public void didCloseMoreApps(String location) 
		{                		    
		}

		@Override
		public void didClickMoreApps(String location) 
		{                                                     
		}

		@Override
		public void didDisplayMoreApps(String location) 
		{                		    
		}

		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) 
		{                                                                                              
	        Toast.makeText(SoulTakerActivity.get(), "FAILED TO RECORD CLICK " + (uri == null ? "null" : uri) + ", error: " + error.name(), Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public boolean shouldDisplayRewardedVideo(String location) 
		{
			return true;
		}

		@Override
		public void didCacheRewardedVideo(String location) 
		{
			Log.d("Video Ready On", "ChartBoost");
			// Lets VideoAdsManager recompute its per-network readiness now that a Chartboost video
			// is cached.
			VideoAdsManager.Get().updateVideoAdReadyMask();						
		}

		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) 
		{
			Log.d("Video Ready Off", "ChartBoost");			
		}
		
		@Override
		public void didCloseRewardedVideo(String location) 
		{			
		}

		@Override
		public void didClickRewardedVideo(String location) 
		{			
		}
		
		@Override
		public void didDismissRewardedVideo(String location) 
		{			
			// The reward is reported only when didCompleteRewardedVideo fired first. The flag is
			// then cleared so the next video starts unwatched, and sound is restored either way.
			if( m_bIsFullyWatched ) VideoAdsManager.Get().OnDone_ShowVideoAds("ChartBoostVideoAds");			
			m_bIsFullyWatched = false;
			UnityPlayer.UnitySendMessage("VideoAdsManager", "NativeVideoEnd", "SoundOn");
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) 
		{			
			// The reward amount is ignored. Only the fact of completion is kept.
			m_bIsFullyWatched = true;			
		}

		@Override
		public void didDisplayRewardedVideo(String location) 
		{	
			// Mutes game audio in Unity while the video plays.
			UnityPlayer.UnitySendMessage("VideoAdsManager", "NativeVideoStart", "SoundOff");			
		}
      
    };        	     	
}
