/*
 * Static helpers with no fields beyond a constant: picking the better of two location fixes,
 * finding a running service by class name, turning a coordinate into an address over HTTP, wiping
 * app data and formatting today's date. A daily point balance is shared through the
 * SharedPreferences file "com.brilalor.cloveservnew" under the keys pointyear, pointmonth,
 * pointday, pointhourno and point. putPointByTime adds to it, getPointByTime reads it and resets
 * it when the day changes, and usePoint spends from it. clearApplicationData empties that same
 * file, so it also zeroes the balance.
 */
package com.brilalor.cloveservnew.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalFunction {
	
	/**
	 * Milliseconds, the same unit as Location.getTime().
	 */
	private static final int TWO_MINUTES = 2 * 60 * 1000;
	/**
	 * Null-safe equality, so two fixes that both lack a provider count as the same provider.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	  }
	
	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public static Location getBestLocation(Location location, Location currentBestLocation) {
		
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return location;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
        // location must be non-null from here on. For example, a new fix taken 3 minutes after the
        // current one gives a timeDelta of 180000, which exceeds TWO_MINUTES, so it wins
        // regardless of accuracy; a fix 3 minutes older always loses.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyOlder) {
          return currentBestLocation;
        } else if (isSignificantlyNewer) {
          return location;
        }
      
      // Check whether the new location fix is more or less accurate
      int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
      boolean isLessAccurate = accuracyDelta > 0;
      boolean isMoreAccurate = accuracyDelta < 0;
      boolean isSignificantlyLessAccurate = accuracyDelta > 200;
      
      // Check if the old and new location are from the same provider
      boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

      // Worked case: a fix 30 seconds newer with accuracy 50 against a current 20 gives a delta of
      // 30. It is less accurate but not by more than 200, so it is accepted only when the provider
      // matches. A fix with the same timestamp has isNewer false and must be strictly more
      // accurate to win.
      if (isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)) {
        return location;
      } 
      return currentBestLocation;
	}
	
	/**
	 * Returns the ComponentName of the first running service whose class name equals className, or
	 * null. Passing Integer.MAX_VALUE asks for the whole list.
	 */
	public static ComponentName isServiceExisted(Context context, String className) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager .getRunningServices(Integer.MAX_VALUE);

		if (!(serviceList.size() > 0))
			return null;

		for (int i = 0; i < serviceList.size(); i++) {
			ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
			ComponentName serviceName = serviceInfo.service;
			if (serviceName.getClassName().equals(className)) {
				return serviceName;
			}
		}
		return null;
	}
	
	/**
	 * Blocks the caller for the HTTP round trip. The base URL comes from the system property
	 * "cloveserv.geocode" when it is set. Network errors are swallowed and leave result empty; the
	 * JSONObject constructor then fails, outer stays an empty object, the "results" lookup fails,
	 * and the method returns "".
	 */
	public static String getAddress(float lat, float lon) {
		String result = "";
		try {
			HttpPost httppost = new HttpPost(System.getProperty("cloveserv.geocode", "http://maps.googleapis.com/") + "maps/api/geocode/json?latlng=" + lat + "," + lon + "&sensor=false" + "&language=" + Locale.getDefault().getLanguage());
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			response = client.execute(httppost);
			result = EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		JSONObject outer = new JSONObject();
			try {
				outer = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String address = "";

			List<String> listAddress = getAddrByWeb(outer);
			// Only the first formatted address is returned.
			if (listAddress.size() > 0) address = listAddress.get(0);
			return address;
	}
	/**
	 * A bad element is skipped on its own through the inner catch. A missing "results" key ends
	 * the whole scan with an empty list.
	 */
	private static List<String> getAddrByWeb(JSONObject obj) {
		List<String> addr = new ArrayList<String>();
		try {
			JSONArray jArray = (JSONArray) obj.get("results");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject oneObj;
				try {
					oneObj = jArray.getJSONObject(i);

					String tmp = oneObj.getString("formatted_address");

					String add = new String(tmp.getBytes(), "utf-8");
					addr.add(add);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return addr;
	}
	
	/**
	 * Awards 2000 points at most once per half-hour slot of the day. The clock is shifted 30
	 * minutes ahead before the slot and date are taken.
	 */
	public static void putPointByTime(Context context) {
		final int POINT_PER_TIME = 2000;
		
		long cur = System.currentTimeMillis();
		Date nowDate = new Date(cur + 60 * 30 * 1000);
		
		SharedPreferences pref = context.getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
		int year = pref.getInt("pointyear", 0);
		int month = pref.getInt("pointmonth", 0);
		int day = pref.getInt("pointday", 0);
		int hourno = pref.getInt("pointhourno", -1);
		int point = pref.getInt("point", 0);
		
		int nowyear = nowDate.getYear();
		int nowmonth = nowDate.getMonth();
		int nowday = nowDate.getDate();
		int nowhour = nowDate.getHours();
		int nowminute = nowDate.getMinutes();
		// Slot = hour*2, plus 1 past minute 30, giving 0 to 47. A real time of 09:45 shifts to
		// 10:15, which is slot 20. Minute 30 itself stays in the even slot.
		int nowhourno = nowhour * 2;
		if (nowminute > 30)
			nowhourno += 1;
		
		if ((year == nowyear) && (month == nowmonth) && (day == nowday)) {
			// Only a strictly later slot earns, so repeat calls within one slot change nothing.
			if (nowhourno > hourno) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("pointyear", nowyear);
				editor.putInt("pointmonth", nowmonth);
				editor.putInt("pointday", nowday);
				editor.putInt("pointhourno", nowhourno);
				editor.putInt("point", point + POINT_PER_TIME);
				editor.commit();	
			}
		} else {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("pointyear", nowyear);
			editor.putInt("pointmonth", nowmonth);
			editor.putInt("pointday", nowday);
			editor.putInt("pointhourno", nowhourno);
			editor.putInt("point", POINT_PER_TIME);
			editor.commit();
		}	
	}
	
	/**
	 * Subtracts 1000 without checking the balance or the stored day. A stored 500 becomes -500,
	 * which is also returned.
	 */
	public static int usePoint(Context context) {
		SharedPreferences pref = context.getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
		int point = pref.getInt("point", 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("point", point - 1000);
		editor.commit();
		return (point - 1000);
	}
	
	/**
	 * Uses the same 30-minute shift as putPointByTime, so both agree on which day it is.
	 */
	public static int getPointByTime(Context context) {
		long cur = System.currentTimeMillis();
		Date nowDate = new Date(cur + 60 * 30 * 1000);
		
		SharedPreferences pref = context.getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
		int year = pref.getInt("pointyear", 0);
		int month = pref.getInt("pointmonth", 0);
		int day = pref.getInt("pointday", 0);
		int point = pref.getInt("point", 0);
		
		int nowyear = nowDate.getYear();
		int nowmonth = nowDate.getMonth();
		int nowday = nowDate.getDate();
		
		// On a new day the balance is reset to 0 and the slot to -1. The next putPointByTime then
		// sees a matching date, and any slot of 0 or more exceeds -1, so it adds 2000.
		if ((year != nowyear) || (month != nowmonth) || (day != nowday)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("pointyear", nowyear);
			editor.putInt("pointmonth", nowmonth);
			editor.putInt("pointday", nowday);
			editor.putInt("pointhourno", -1);
			editor.putInt("point", 0);
			editor.commit();
			point = 0;
		}
		
		return point;
	}
	
	/**
	 * The app's data directory is taken as the parent of the cache directory.
	 */
	public static void clearApplicationData(Context context) {
		File cache = context.getCacheDir();
		File appDir = new File(cache.getParent());
		SharedPreferences pref = context.getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		if(appDir.exists()){
		    String[] children = appDir.list();
		    for(String s : children){
		        // Every entry except "lib" is deleted, including the preferences directory. The
		        // editor opened above then clears and commits the point keys as well.
		        if(!s.equals("lib")){
		            deleteDir(new File(appDir, s));
		            Log.i("TAG", "File /data/data/APP_PACKAGE/" + s +" DELETED");
		        }
		    }
		}
		
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Depth-first: children are deleted before their directory. The first failed child stops the
	 * walk and returns false, leaving the remaining entries. A plain file skips the loop and is
	 * deleted directly.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir!= null &&dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}
	
	public static String getToday() {
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Produces yyyyMMdd. Calendar months start at 0, hence the +1: month index 2 becomes "03",
		// and day 5 becomes "05".
		String today = String.valueOf(c.get(Calendar.YEAR)) + String.format("%02d", c.get(Calendar.MONTH) + 1) + String.format("%02d", c.get(Calendar.DATE));
		return today;
	}
}
