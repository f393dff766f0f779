/*
 * Keeps a best location from the network and GPS providers and reports it on a schedule. Every fix
 * goes through onLocationChanged, which keeps the better of the new and the held fix and writes
 * its coordinates to preferences. mCheckRunnable runs checkReport on the main looper every
 * GlobalConstant.TIME_CYCLE and checks the preferences for a due report. uploadPosition reads the
 * stored coordinates back and sends them with the fix accuracy. A "0" reply records "recordtime".
 */
package com.brilalor.cloveservnew;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.GlobalConstant;
import com.brilalor.cloveservnew.utils.GlobalFunction;

import java.util.Calendar;

import org.apache.commons.codec.binary.Base64;

/**
 * The child's reporter. Keeps the best fix of the network and gps providers, stores it as "lat"/"lon"
 * and, while "isStartService" is 1, sends it with ansim.alertPosNew every "alarmtime" minutes inside
 * the report window ("alarmTimeAreaType" 0 is all day, 1 is "alarmTimeAreaStart" to
 * "alarmTimeAreaEnd" hours). "firstStart" 1 sends at once and is then cleared.
 */
public class ReportLocationService extends Service implements LocationListener {
	public String TAG = "CLoveService";
	
	LocationManager mLocationManager;
	Location mBestLocation = null;
	Handler mHandler;
	/**
	 * Time of the last attempt in this process. Because checkReport uses the later of this and
	 * "recordtime", a failed or pending upload still waits a full interval before the next try.
	 */
	long mLastSendTime = 0;
	
	Runnable mCheckRunnable = new Runnable() {
		@Override
		public void run() {
			checkReport();
			// Re-posting itself after each check keeps the loop going until onDestroy removes it.
			mHandler.postDelayed(this, GlobalConstant.TIME_CYCLE);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Seeding from the last known fixes, network then GPS, gives checkReport a location before
		// the first update arrives. An exception here leaves whatever was seeded so far.
		try {
			Location last = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(last != null)
				onLocationChanged(last);
			last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(last != null)
				onLocationChanged(last);
		} catch(Exception e) { }
		
		// Each provider is requested in its own try, so a failure of one still registers the
		// other.
		try {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GlobalConstant.SECONDS_TO_UP, GlobalConstant.METERS_TO_UP, this);
		} catch(Exception e) {
			Log.e(TAG, "network provider: " + e.getMessage());
		}
		try {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GlobalConstant.GPS_SECONDS_TO_UP, GlobalConstant.GPS_METERS_TO_UP, this);
		} catch(Exception e) {
			Log.e(TAG, "gps provider: " + e.getMessage());
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing first keeps a single loop running however many times the service is started.
		mHandler.removeCallbacks(mCheckRunnable);
		mHandler.post(mCheckRunnable);
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mCheckRunnable);
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}
	
	private void checkReport() {
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		// Nothing is sent until the service is switched on and at least one fix has arrived.
		if(pref.getInt("isStartService", 0) != 1 || mBestLocation == null)
			return;
		
		if(pref.getInt("alarmTimeAreaType", 0) != 0) {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// The window includes the start hour and excludes the end hour, e.g. start 8 and end
			// 20 allow 8:00 to 19:59, while start 22 and end 6 never pass.
			if(hour < pref.getInt("alarmTimeAreaStart", 0) || hour >= pref.getInt("alarmTimeAreaEnd", 24))
				return;
		}
		
		long now = System.currentTimeMillis();
		// The first-start flag skips the interval check once and is cleared before the send.
		if(pref.getInt("firstStart", 0) == 1) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("firstStart", 0);
			editor.commit();
		} else {
			// E.g. "alarmtime" 10 gives 600000 ms, so after a report at minute 0 the next goes out
			// at the first check from minute 10 on.
			long interval = pref.getInt("alarmtime", GlobalConstant.ALARM_TIMES[1]) * 60 * 1000L;
			long last = Math.max(pref.getLong("recordtime", 0), mLastSendTime);
			if(now - last < interval)
				return;
		}
		
		mLastSendTime = now;
		uploadPosition();
	}
	
	private void uploadPosition() {
		Log.d(TAG, "ansim.alertPosNew");
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		// The coordinates come from the preferences written in onLocationChanged, and the accuracy
		// from the in-memory fix; both are from mBestLocation.
		float lat = pref.getFloat("lat", 0);
		float lon = pref.getFloat("lon", 0);
		// Each coordinate is sent as the Base64 text of its decimal string, e.g. 37.5 goes as the
		// encoding of "37.5".
		byte[] encLat = Base64.encodeBase64( String.valueOf(lat).getBytes() );
		byte[] encLon = Base64.encodeBase64( String.valueOf(lon).getBytes() );
		Connector oConnector = Connector.restoreConnector(this);
		Object[] aParams = new Object[]{
				oConnector.getUserIdx(), 
				new String(encLat),
				new String(encLon),
				String.valueOf(mBestLocation.getAccuracy())
		};
		
		// Only a "0" reply stores "recordtime"; on anything else mLastSendTime alone holds back
		// the next attempt.
		oConnector.execAsyncMethod("ansim.alertPosNew", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				if("0".equals(result)) {
					SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putLong("recordtime", System.currentTimeMillis());
					editor.commit();
				}
			}
		}, this, false);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if(location == null)
			return;
		// Both providers and the seeding feed this method, so the stored lat/lon follow whichever
		// fix getBestLocation keeps.
		mBestLocation = GlobalFunction.getBestLocation(location, mBestLocation);
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat("lat", (float)mBestLocation.getLatitude());
		editor.putFloat("lon", (float)mBestLocation.getLongitude());
		editor.commit();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
