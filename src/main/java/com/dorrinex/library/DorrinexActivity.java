package com.dorrinex.library;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.net.MobileLinkQualityInfo;
import android.util.Log;

import com.dorrinex.services.inapp.ExtensionContext;
import com.parse.ParseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.u5104;

public class DorrinexActivity extends UnityPlayerNativeActivity {
	private String TAG = "DorrinexActivity";

    @Override public void onCreate(Bundle savedInstanceState)
    {
    	u5104.三(this);
    	
        super.onCreate(savedInstanceState);        
        /* Init Parse Analytics */
        ParseAnalytics.trackAppOpened(getIntent());
        
        /* Retrieve URI Tracking */
        _retrieveURITracking();
        
        MobileLinkQualityInfo.iLLLLiiIIiIILLii (this);
    }
    
    /* The Play Store's purchase flow answers here; the billing helper takes its own results */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ExtensionContext.mHelper == null || !ExtensionContext.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /* Sends the scheme, host and query (or fragment) of the launch URI to Unity as JSON */
    private void _retrieveURITracking() {
    	try {
    		String clsTo = "";
    		Uri intentUri = this.getIntent().getData();
    		String uriScheme = "";
    		String uriHost = "";
    		String uriQuery = "";
    		
    		try {
    			// Only this activity's own meta-data is read. If the lookup throws, clsTo stays
    			// empty and Unity is still sent the message under that empty name.
    			ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
    			Bundle bundle = activityInfo.metaData;
    			// A missing or empty projectMainClassName falls back to "Main", so the message
    			// goes to that Unity object.
    			if(bundle != null && bundle.getString("projectMainClassName") != null && !bundle.getString("projectMainClassName").isEmpty()) {
    				clsTo = bundle.getString("projectMainClassName");
    			} else {
    				/* Standard Unity projectMainClassName */
    				clsTo = "Main";
    			}
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
   
    		// With no data URI, nothing is sent to Unity.
    		if(intentUri != null) { 
    			uriScheme = intentUri.getScheme();
    			uriHost = intentUri.getHost();
    			String q = intentUri.getEncodedQuery();
    			String f = intentUri.getEncodedFragment();
    			
    			uriQuery = (q != null) ? q : f;
    	
    			try {
    				JSONObject jsonObject = new JSONObject();
    				jsonObject.put("scheme", uriScheme);
    				jsonObject.put("host", uriHost);
    				jsonObject.put("query", uriQuery);
    				
    				// Unity calls OnTrackingRetrieved on the object named clsTo, passing the JSON
    				// string.
    				UnityPlayer.UnitySendMessage(clsTo, "OnTrackingRetrieved", jsonObject.toString());
    			} catch(JSONException e) {
    				Log.e(TAG, e.toString());
    			}
    		} 
    	} catch (NullPointerException e) {
    		Log.e(TAG, "RetrieveURITracking Error !");
    		Log.e(TAG, e.toString());
    	}
    }
}
