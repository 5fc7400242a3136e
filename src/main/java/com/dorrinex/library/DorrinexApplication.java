package com.dorrinex.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.parse.Parse;
import com.parse.PushService;

public class DorrinexApplication extends Application {
	private String TAG = "DorrinexApplication";
	
	public static Context context;
	
	private void _initParse() {
		Log.d(TAG, "Init Parse.");
		try {
			// Parse credentials live in application-level meta-data. Only NameNotFoundException is
			// caught here.
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

			/* Parse credentials come from the manifest meta-data */
			Bundle bundle = applicationInfo.metaData;
            Parse.initialize(this, bundle.getString("applicationId"), bundle.getString("clientKey"));
            Parse.setLogLevel(Log.VERBOSE);
            // This runs after Parse.initialize, which the Parse SDK needs before its services
            // start.
            PushService.startServiceIfRequired(this);
            
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This is set on every process start, before Parse is initialized.
		DorrinexApplication.context = getApplicationContext();
		Log.d(TAG, "Create Application.");
		_initParse();
	}
}
