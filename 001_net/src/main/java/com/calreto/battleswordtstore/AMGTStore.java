/*
 * Bridges T store in-app purchases to Unity: PaymentRequest and CommandRequest send requests
 * through the IapPlugin, and the plugin's callbacks post coded messages to mUiHandler, which turns
 * them into '&'-joined strings for AMG.UnitySendMessage or into toasts. The static appId, mTranId
 * and mItemCode are set by PaymentRequest and read later by the handler, so each notification
 * carries the values of the latest payment call. onCreate must run first, because it creates the
 * plugin that both request methods use. ReceiptConfirm posts a receipt to a confirmation server on
 * a background thread and reports the parsed verdict to Unity.
 */
package com.calreto.battleswordtstore;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.skplanet.dev.guide.helper.ConverterFactory;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dev.guide.pdu.VerifyReceipt;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.iap.unity.CommandRequestUtil;
import com.skplanet.iap.unity.PaymentRequestUtil;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import net.calreto.soulheart.AMG;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AMGTStore 
{
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds this object, and the plugin callbacks reach Unity and Toast through that thread.
	 */
	private Handler mUiHandler = new Handler() 
	{
        public void handleMessage(Message msg) 
        {        		    	
        	// Dispatches on msg.what: 100 and 110 carry a String, 101 carries a parsed Response
        	// from a successful payment, and 200 carries toast text.
        	if(msg.what==100)
        	{
        		UnityPlayer.UnitySendMessage("AndroidBridge", "PurchaseComplete", (String)msg.obj);        		        		
        		String szMessage = String.format("%d&%s&%s", mTranId, mItemCode, (String)msg.obj);
        		AMG.UnitySendMessage("NotifyTStorePurchaseComplete", szMessage);
        	}
        	else if(msg.what==110)
        	{        		
        		String szMessage = String.format("%d&%s&%s", mTranId, mItemCode, (String)msg.obj);
        		AMG.UnitySendMessage("NotifyTStoreQueryComplete", szMessage);
        	}
        	else if(msg.what==101)
        	{
        		Response response = (Response)msg.obj;
        		JSONObject sendData = new JSONObject();
        		try 
        		{
					sendData.put("appid", appId );
	        		sendData.put("txid", response.result.txid );
	    			sendData.put("signdata", response.result.receipt );		    			
	    			// The receipt and transaction id go to Unity as one string, e.g. tranId 7,
	    			// item "p1", receipt "R", txid "T" gives "7&p1&R&T".
	    			String szMessage = String.format("%d&%s&%s&%s", mTranId, mItemCode, response.result.receipt, response.result.txid);
	    			AMG.UnitySendMessage("NotifyTStorePurchaseComplete", szMessage);
				} 
        		catch (JSONException e) 
        		{
					e.printStackTrace();
					// A failure is reported with the code 0 in the third field, e.g. "7&p1&0".
					String szMessage = String.format("%d&%s&%d", mTranId, mItemCode, 0);
					AMG.UnitySendMessage("NotifyTStorePurchaseFail", szMessage);
				}        		
        	}
        	else if( msg.what == 200 )
        	{
        		Toast.makeText(mActivity, (String)msg.obj, Toast.LENGTH_SHORT).show();	        							
        	}        
     	};     		
    };
    	
	/**
	 * Sets mPlugin, which both request methods dereference, so this must be called before either
	 * of them.
	 */
	public void onCreate(Activity act)
	{
    	mPlugin = IapPlugin.getPlugin(act, "development");
    	mActivity = act;
	}
	
	/**
	 * Shared across instances. PaymentRequest overwrites them on every call.
	 */
	static String appId;
	static int mTranId = -1;
	static String mItemCode = "";
	static int ret_code;
	/**
	 * The returned code only says whether the plugin accepted the request: 0 when it returned a
	 * Bundle with a non-empty "req.id", otherwise -1. The purchase result arrives later through
	 * the callback and mUiHandler.
	 */
	public int PaymentRequest(String appid, String productid, int tranId)
	{	  						  
		ret_code = 0;
		appId = appid;
		mItemCode = productid;
		mTranId = tranId;
		String request = mPaymentRequestUtil.makePaymentRequest(appid, productid, "", Integer.toString(tranId), "");
		Bundle req = mPlugin.sendPaymentRequest(request, new IapPlugin.RequestCallback()
		{
			@Override
			public void onResponse(IapResponse iapResponse) 
			{
				// Empty or missing content ends the flow with a toast only, and Unity gets no
				// purchase notification.
				if( iapResponse == null || iapResponse.getContentLength() <= 0 ) 								
				{
					mUiHandler.obtainMessage(200, "onResponse() response data is null").sendToTarget();					
            		return;
				}
								
				String szBootpay = iapResponse.getContentToString();							
				Response response = ConverterFactory.getConverter().fromJson(szBootpay);
				if (response == null) 
				{
					mUiHandler.obtainMessage(200, "onResponse() invalid response data").sendToTarget();
					return;
				} 	
				
				// Only result code "0000" counts as success. Any other code shows a toast and
				// stops here.
				if (!response.result.code.equals("0000")) 
				{
					mUiHandler.obtainMessage(200, "Failed to request to purchase a item").sendToTarget();
					return;
				}			
				
				mUiHandler.obtainMessage(101, response).sendToTarget();
			}
			  
			@Override
            public void onError(String identifier, String code, String msg) 
			{
				// Only changes the shared ret_code. Nothing is posted to the handler or to Unity.
				ret_code = -1;
			}
		});											
		
		if( req == null )
		{
			ret_code = -1;
		}
		else
		{
			String mRequestId = req.getString("req.id");
			
			if( mRequestId == null || mRequestId.length() == 0 )
				ret_code = -1;
		}
		
		return ret_code;			
	}
	
	/**
	 * Returns -1 unless the plugin returns a Bundle with a non-empty "req.id". In that case it
	 * returns 0, and the answer reaches Unity later as message 110.
	 */
	int CommandRequest(String appid, String productid, String command, int flag)
	{		
		int ret = -1;
		String query = mCommandRequestUtil.makeCommandRequest(appid, productid, command, flag);									
		Bundle req = mPlugin.sendCommandRequest(query, new IapPlugin.RequestCallback() 
		{
	            @Override
	            public void onResponse(IapResponse iapResponse) 
	            {
	            	if (iapResponse != null && iapResponse.getContentLength() != 0) 
	            	{
	            		String bootpay = iapResponse.getContentToString();
	        			Response json = ConverterFactory.getConverter().fromJson(bootpay);

	        			// The text sent to Unity holds both the raw JSON and the converted
	        			// object's toString, separated by newlines.
	        			StringBuffer buffer = new StringBuffer("onResponse() \n");
	        			buffer.append("From:" + iapResponse.getContentToString()).append("\n");
	        			buffer.append("To:" + json.toString());						
	        			mUiHandler.obtainMessage(110, buffer.toString()).sendToTarget();
	            	}
	            }	            
	            @Override
	            public void onError(String identifier, String code, String msg) 
	            {
	            	mUiHandler.obtainMessage(200, "onError() identifier:" + identifier + " code:" + code + " msg:" + msg).sendToTarget();
	            }	            
	        });
		  							
		if( req != null )
		{
			String mRequestId = req.getString("req.id");
			
			if( mRequestId == null || mRequestId.length() == 0 )
				ret = -1;
			else
				ret = 0;									
		}		
		
		return ret;
	}
	
	
	public Activity mActivity;
	private IapPlugin mPlugin;
	private CommandRequestUtil mCommandRequestUtil = new CommandRequestUtil();
	private PaymentRequestUtil mPaymentRequestUtil = new PaymentRequestUtil();		

	/**
	 * Runs the network call in doInBackground off the UI thread, then delivers the body string to
	 * onPostExecute.
	 */
	private class ReceiptConfirm extends AsyncTask<String, Void, String> 
    {
        /**
         * Reads one byte at a time until -1 and decodes the bytes with the platform default
         * charset.
         */
        final String convertStreamToString(InputStream is) throws IOException 
        {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();            
            int i = is.read();
            
            while( i != -1)
            {
            	bs.write(i);
            	i = is.read();
            }
            
            String result = bs.toString();
            return result;
        }
        
        /**
         * A null or empty body, from any HTTP or I/O failure, is reported as
         * NotifyTStorePurchaseFail with code 0.
         */
        protected void onPostExecute(String result) 
        {
			if (TextUtils.isEmpty(result)) 
			{				
				String szMessage = String.format("%d&%s&%d", mTranId, mItemCode, 0);
				AMG.UnitySendMessage("NotifyTStorePurchaseFail", szMessage);
			}
			else
			{
				VerifyReceipt r = ConverterFactory.getConverter().fromJson2VerifyReceipt(result);
				// A completion is sent only for status 0 with detail "0000". Other status and
				// detail combinations send nothing to Unity.
				if (r.status == 0) 
				{
					if( r.detail.equalsIgnoreCase("0000") ) 
					{
						String szMessage = String.format("%d&%s&%s", mTranId, mItemCode, r.toString());
						AMG.UnitySendMessage("NotifyTStorePurchaseComplete", szMessage);
					} 									
				} 
				else if( r.status == 9) 
				{
					if (!r.detail.equalsIgnoreCase("1000")) 
					{						
					} 
					else if(r.detail.equalsIgnoreCase("9100")) 
					{						
					}					
				}
			}
        }
        
        protected String doInBackground(String ...params) 
        {
            HttpClient client = new DefaultHttpClient();
            String DEV_SERVER_URL = "https://iapdev.tstore.co.kr/digitalsignconfirm.iap";            
            HttpPost httpPostRequest = new HttpPost(DEV_SERVER_URL);
            try 
            {
            	// params[0] is the request body, sent as a UTF-8 JSON entity.
            	StringEntity se = new StringEntity(params[0], "UTF-8");
				httpPostRequest.setEntity(se);
				httpPostRequest.setHeader("Content-type", "application/json");
            } 
            catch (UnsupportedEncodingException e) 
            {
            	e.printStackTrace();
            }
            
            try 
            {
                HttpResponse resp = client.execute(httpPostRequest);
                if (resp.getStatusLine().getStatusCode() == 200) 
                {
                    HttpEntity respEntity =  resp.getEntity();
                    if (respEntity != null) 
                    {
                        try 
                        {
                            InputStream ins = respEntity.getContent();
                            return convertStreamToString(ins);
                        } 
                        catch (IllegalStateException e) 
                        {
                            e.printStackTrace();
                        } 
                        catch (IOException e) 
                        {                            
                            e.printStackTrace();
                        }
                    }                    
                }                
            } 
            catch (ClientProtocolException e) 
            {
                e.printStackTrace();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
            // Reached on a non-200 status, a missing entity or any caught exception.
            return null;
        }
    }
	
}
