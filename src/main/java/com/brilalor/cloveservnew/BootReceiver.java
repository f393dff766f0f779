package com.brilalor.cloveservnew;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * On boot, restarts ReportLocationService for a logged-in user whose stored "usertype" is below 3.
 * A missing usertype defaults to 1, so it qualifies.
 */
public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = "CloveBootReceiver";

    /**
     * 브로드캐스트 수신 시 호출된다.
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	SharedPreferences sf = context.getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
    	if(sf.getInt("usertype", 1) < 3) {
    		Log.i(TAG, "======== Service Manager Start ==============");

    		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
    			// A stored "useridx" above 0 counts as logged in; the default of 0 means no
    			// service start.
    			boolean isLogin = (sf.getInt("useridx",0) > 0);
    			if(isLogin)
    			{
    				ComponentName comp = new ComponentName(context.getPackageName(), ReportLocationService.class.getName());
    				// startService returns null when the service component cannot be found.
    				ComponentName service = context.startService(new Intent().setComponent(comp));
    				if (null == service) {
    					// something really wrong here
    					Log.e(TAG, "Could not start service " + comp.toString());
    				} else {
    					Log.i(TAG, "======== Service Service Started ==============");
    				}
    			}
    		}else {
    			// Any action other than boot completed is only logged.
    			Log.e(TAG, "Received unexpected intent " + intent.toString());
    		}

    		Log.i(TAG, "======== Service Manager End ==============");
    	}
    }
}
