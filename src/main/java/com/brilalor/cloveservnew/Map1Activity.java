/*
 * Shows a map screen centred on the device's stored position, with one marker, circles for safe
 * and danger areas fetched from a server, a status bar holding the street address and last record
 * time, and a tab bar with an unread-chat badge. The position lives in the shared preferences
 * "lat"/"lon": setup and the location listener write it, while showMap and uploadPosition read it.
 * In onCreate, setTab registers the broadcast receiver and loads members, and setup starts
 * location updates and draws a first map. Then getPassArea's callback redraws and calls
 * getDangerArea, whose callback redraws again. The capture button sends the stored position to the
 * server only when the reporting service is running.
 */
package com.brilalor.cloveservnew;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.listdata.PassAreaData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.brilalor.cloveservnew.utils.GlobalFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * The handler is created on the UI thread, so messages sent from the address-lookup thread in
 * showMap are handled on the UI thread, where showStatus can touch views.
 */
@SuppressLint("HandlerLeak")
public class Map1Activity extends FragmentActivity implements LocationListener{
	public int isRequestLocation;
	GoogleMap		mGoogleMap;
	public Connector m_oConnector = null;
	private String mAddress = "";
	public int mUserType;
	private String provider;
	private LocationManager locationManager;
	Location newLocation = null;
	LatLng			mLocation = null;
	
	/*Handler class in order to display location info through show Status function*/
    private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 0 is handled; any other value is ignored.
			switch(msg.what) {
			case 0:
				showStatus();
			}
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map1);
		
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		m_oConnector = getConnector(this);
		// Defaults to type 1 when no user type is stored, which the tab logic treats as a user
		// below 3.
		mUserType = pref.getInt("usertype", 1);
		
		// Tab 3 is this map screen, so its button is disabled here.
		setTab(3);

		findViewById(R.id.imgRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMap(true);
			}
		});
		
		findViewById(R.id.imgCapture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-null result means the named service is running; otherwise only a toast is
				// shown.
				if(GlobalFunction.isServiceExisted(Map1Activity.this, "com.brilalor.cloveservnew.ReportLocationService") != null) {
					uploadPosition();
				} else {
					Toast.makeText(Map1Activity.this, R.string.need_start_service, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		/* Getting Google Play availability status */
		GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        // The map object is fetched before setup because setup calls showMap, which uses
        // mGoogleMap.
        mGoogleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bmapView)).getMap();
        setup();
        getPassArea();
	}
	
	/*Setup function in order to initialize the location updates and the mapView*/
	 private void setup() {
		 // Removing this listener first keeps it from being registered twice with the location
		 // manager.
		 locationManager.removeUpdates(this);
		 // The network fix is read whichever provider is chosen below; it seeds the stored
		 // position and later supplies the accuracy sent by uploadPosition.
		 newLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		 if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			 provider = LocationManager.NETWORK_PROVIDER;
		 } else	{
			 provider = LocationManager.GPS_PROVIDER;
		 }
		 // Updates are requested from the provider chosen above
		 locationManager.requestLocationUpdates(provider, 30000L, 50.0F, this);
		 
		 // Without a last-known fix, earlier stored coordinates stay in place, and showMap falls
		 // back to the map's own location if lat is still 0.
		 if(newLocation != null) {
			 SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
			 SharedPreferences.Editor editor = pref.edit();
			 // Coordinates are stored as floats, so they keep only about seven significant digits.
			 editor.putFloat("lat", (float)newLocation.getLatitude());
			 editor.putFloat("lon", (float)(newLocation.getLongitude()));
			 editor.commit();
			
			 Log.e("Map-first", "(" + String.valueOf(newLocation.getLatitude()) + "," + String.valueOf(newLocation.getLongitude()) + ")");
		 }

		 showStatus();
		 showMap(true);
	 }
	
	/*Show Google map 
	 * param: isGetAddress (boolean)*/
	private void showMap(boolean isGetAddress) {
   	  	SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bmapView));
   	  	View locationButton = mapFragment.getView().findViewById(0x1);
		if (locationButton != null && locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
		    // position on right top
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
		    rlp.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
		}
		
   	  	SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
   	  	// With no stored value both default to 0, and if the map has no location either, the
   	  	// marker is placed at (0,0).
   	  	double lat = pref.getFloat("lat", 0);
   	  	double lon = pref.getFloat("lon", 0);
   	  	if(lat == 0) {
   	  		try {
   	  			Location myLocation = mGoogleMap.getMyLocation();
   	  			if(myLocation != null) {
   	  				lat = myLocation.getLatitude();
   	  				lon = myLocation.getLongitude();
   	  			}
   	  		} catch(Exception ex) { }
   	  	}
   	  	mLocation = new LatLng(lat, lon);
		// Clears all the existing markers on the map
		mGoogleMap.clear();//remove all marker
			
		// Adding Markers on Google Map
		mGoogleMap.addMarker(new MarkerOptions().position(mLocation));
			
		// Showing the user input location in the Google Map
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.latitude, mLocation.longitude), 14));
			
		// Draw the Circle in map
		LatLng pos;
		CircleOptions circleOptions;
		PassAreaData passAreaData;
		// The area lists start empty, so the first draw from setup has no circles; they appear
		// once the server callbacks have filled the lists and called showMap again.
		for(int i = 0; i < mListPassData.size(); i ++ ) {
			passAreaData = mListPassData.get(i);
			// Only areas whose isAlert is 1 are drawn; range is taken as the radius in metres.
			if(passAreaData.isAlert == 1) {
				pos = new LatLng(passAreaData.lat, passAreaData.lon);
				circleOptions = new CircleOptions();  
				circleOptions.center(pos);   //set center
				circleOptions.radius(passAreaData.range);   //set radius in meters
				circleOptions.strokeColor(0xFF02B4E0);  
				circleOptions.strokeWidth(2);  
				circleOptions.fillColor(0xA0C5E9EB); 
				mGoogleMap.addCircle(circleOptions);
			}
		}
		
		// Draw the Danger Circle in map
		for(int i = 0; i < mListDangerData.size(); i ++ ) {
			passAreaData = mListDangerData.get(i);
			if(passAreaData.isAlert == 1) {
				pos = new LatLng(passAreaData.lat, passAreaData.lon);
				circleOptions = new CircleOptions();  
				circleOptions.center(pos);   //set center
				circleOptions.radius(passAreaData.range);   //set radius in meters
				circleOptions.strokeColor(0xFFED1C24);  
				circleOptions.strokeWidth(2);  
				circleOptions.fillColor(0xA0EBBFB6); 
				mGoogleMap.addCircle(circleOptions);  
			}
		}
		
		//Get current address by current loation.
		if(isGetAddress) {
			// The address lookup runs on a worker thread so that it stays off the UI thread; the
			// result is written to mAddress and passed back through mhandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
			  		mAddress = GlobalFunction.getAddress((float)(mLocation.latitude), (float)(mLocation.longitude));
					// An empty address sends no message, so the status bar keeps its previous
					// text.
					if(!mAddress.equals("")) {
						mhandler.sendEmptyMessage(0);
					}
				}
			}).start();
		}
	 }
	
	/*Display status bar with the address and the last record time*/
	@SuppressLint("SimpleDateFormat")
	private void showStatus() {
		String strStatus = "";
		TextView txtStatus = (TextView) findViewById(R.id.txtStatusBar);
		
		// For example, with address "A" and a stored time, the text becomes "A / ", then the
		// last-record label, a space and a time such as "2020.01.05 PM 03:07" (12-hour clock with
		// an AM/PM marker). With time 0, only the label and the space are shown.
		if(!mAddress.equals("")) {
			strStatus += mAddress;
			strStatus += " / ";			
		}
		
		strStatus += getResources().getString(R.string.last_recordtime);
		/* Show the Last time when user checkin */
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		strStatus += " ";
		long lastrecordTime = pref.getLong("recordtime", 0);
		if(lastrecordTime > 0) {
			Date date = new Date(lastrecordTime);
			strStatus += new SimpleDateFormat("yyyy.MM.dd a hh:mm").format(date);
		}

		txtStatus.setText(strStatus);
	}
	
	/**
	 * Restores the connector only on the first call, then returns the cached instance.
	 */
	public Connector getConnector(Context m_Context) {
		if (m_oConnector == null) {
			m_oConnector = Connector.restoreConnector(m_Context);
		}
		return m_oConnector;
	}
	
	List<MemberData> mListGlobalMember = null;
	public BroadcastReceiver mMsgRecevier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A "chat" broadcast refreshes the unread badge; a "finish" broadcast closes this
			// screen with no transition animation.
			if(intent.getAction().equals("chat")) {
				showGlobalNoReadCnt();
			} else if(intent.getAction().equals("finish")) {
				finish();
				overridePendingTransition(0, 0);
			}
		}
   	};
   	
   	/**
   	 * Each call registers mMsgRecevier, and onDestroy unregisters it once, so this runs once per
   	 * instance via setTab.
   	 */
   	private void loadGlobalMember() {
   		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("chat");
		intentFilter.addAction("finish");
  		registerReceiver(mMsgRecevier, intentFilter);
  		
   		DbAdapter dbAdapter = new DbAdapter(this);
   		dbAdapter.open();
   		mListGlobalMember = dbAdapter.getMemberList();
   		dbAdapter.close();
   	}
   	
	View.OnClickListener tabOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tabs respond only for user types below 3; btnTab2 matches no branch, so clicking it
			// does nothing.
			if(mUserType < 3) {
				if(v.getId() == R.id.btnTab1) {
					Intent intent = new Intent(Map1Activity.this, Home1Activity.class);
					startActivity(intent);
			        overridePendingTransition(0, 0);
			        finish();
			        
				} else if(v.getId() == R.id.btnTab3) {
					// Tab 3 starts a fresh copy of this activity and finishes the current one.
					Intent intent = new Intent(Map1Activity.this, Map1Activity.class);
					startActivity(intent);
			        overridePendingTransition(0, 0);
			        finish();
				} else if(v.getId() == R.id.btnTab4) {
					
					Intent intent = new Intent(Map1Activity.this, ChatActivity.class);
					startActivity(intent);
			        overridePendingTransition(0, 0);
			        finish();
			        
				} else if(v.getId() == R.id.btnTab5) {
					
					Intent intent = new Intent(Map1Activity.this, Setting1Activity.class);
					startActivity(intent);
			        overridePendingTransition(0, 0);
			        finish();
			        
				}
			}
		}
	};
	
	/**
	 * Adds the per-member preference "noread"+idx over all members in the local database; for
	 * example, counts 2 and 3 make the badge show "5", and a total of 0 hides the badge.
	 */
	private void showGlobalNoReadCnt() {
	    DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		List<MemberData> mListMember = dbAdapter.getMemberList();
		dbAdapter.close();
		
		int totalCnt = 0;
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		MemberData memberData;	
		int cnt;
		for(int i = 0; i < mListMember.size(); i ++) {
			memberData = mListMember.get(i);
			cnt = pref.getInt("noread" + memberData.idx, 0);
			totalCnt += cnt;
		}

		if(totalCnt == 0) {
			findViewById(R.id.txtTopNoReadCnt).setVisibility(View.GONE);
		} else {
			findViewById(R.id.txtTopNoReadCnt).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtTopNoReadCnt)).setText(String.valueOf(totalCnt));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// mListGlobalMember is set in onCreate, so the badge is also refreshed on the first resume
		// and on each later return to this screen.
		if(mListGlobalMember != null)
			showGlobalNoReadCnt();
	}
	
	public void setTab(int type) {
		loadGlobalMember();
		showGlobalNoReadCnt();
		
		// Users below type 3 get the tab4 image and lose btnTab6; other users see the tab6 image
		// on btnTab4.
		if(mUserType < 3) {
			((ImageView)findViewById(R.id.btnTab4)).setImageResource(R.drawable.btn_tab4);
			findViewById(R.id.btnTab6).setVisibility(View.GONE);
		} else {
			((ImageView)findViewById(R.id.btnTab4)).setImageResource(R.drawable.btn_tab6);
		}
		
		findViewById(R.id.btnTab1).setEnabled(true);
		findViewById(R.id.btnTab2).setEnabled(true);
		findViewById(R.id.btnTab3).setEnabled(true);
		findViewById(R.id.btnTab4).setEnabled(true);
		findViewById(R.id.btnTab5).setEnabled(true);
		
		findViewById(R.id.btnTab1).setOnClickListener(tabOnClick);
		findViewById(R.id.btnTab2).setOnClickListener(tabOnClick);
		findViewById(R.id.btnTab3).setOnClickListener(tabOnClick);
		findViewById(R.id.btnTab4).setOnClickListener(tabOnClick);
		findViewById(R.id.btnTab5).setOnClickListener(tabOnClick);
		
		// Every tab is first enabled, then only the button for the given type is disabled.
		switch(type) {
		case 1:
			findViewById(R.id.btnTab1).setEnabled(false);
			break;
		case 2:
			findViewById(R.id.btnTab2).setEnabled(false);
			break;
		case 3:
			findViewById(R.id.btnTab3).setEnabled(false);
			break;
		case 4:
			findViewById(R.id.btnTab4).setEnabled(false);
			break;
		case 5:
			findViewById(R.id.btnTab5).setEnabled(false);
			break;
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Only the stored position is updated; the map itself is redrawn when showMap runs, for
		// example after the refresh button is pressed.
		if(location != null) {
			provider = LocationManager.NETWORK_PROVIDER;
			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putFloat("lat", (float)location.getLatitude());
			editor.putFloat("lon", (float)(location.getLongitude()));
			editor.commit();
			Log.e("Network-listener", "(" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()) + ")");
		}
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

	@Override
	protected void onDestroy() {
		// This matches the single registration made through setTab in onCreate.
		unregisterReceiver(mMsgRecevier);
		super.onDestroy();
		
		locationManager.removeUpdates(this);
	}
	
	public String TAG = "CLoveService";
	List<PassAreaData> mListPassData = new ArrayList<PassAreaData>();
	List<PassAreaData> mListDangerData = new ArrayList<PassAreaData>();
	/**
	 * Sends the user index to the server; each result row is a map of string fields parsed into a
	 * PassAreaData.
	 */
	private void getPassArea() {
		Log.d(TAG, "ansim.getPassAreaList");
		Object[] aParams = new Object[]{
				m_oConnector.getUserIdx()
		};
		m_oConnector.execAsyncMethod("ansim.getPassAreaList", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				Object[] arrayData = (Object[]) result;
				Map<String, Object> mapItem;
				for (int i=0; i<arrayData.length; i++) {
					mapItem = (Map<String, Object>) arrayData[i];
					// A row with a missing or non-numeric field throws and is skipped, so the rest
					// of the rows still load.
					try {
						PassAreaData passAreaData = new PassAreaData();
						passAreaData.id = Integer.parseInt((String) mapItem.get("Id"));
						passAreaData.name = (String) mapItem.get("Name");
						passAreaData.range = Integer.parseInt((String) mapItem.get("Range"));
						passAreaData.address = (String) mapItem.get("Address");
						passAreaData.isAlert = Integer.parseInt((String) mapItem.get("Isalert"));
						passAreaData.lat = Float.parseFloat((String) mapItem.get("Lat"));
						passAreaData.lon = Float.parseFloat((String) mapItem.get("Long"));
						// The list is appended to, never cleared, so each call to getPassArea adds
						// its rows to earlier ones.
						mListPassData.add(passAreaData);
					} catch (Exception e) {
					}
				}
				
				// Redraws without an address lookup, then chains the danger-area request so the
				// two requests run one after the other.
				showMap(false);
				getDangerArea();
			}
		}, this, false);
	}
	
	private void getDangerArea() {
		Log.d(TAG, "ansim.getDangerAreaList");
		Object[] aParams = new Object[]{
				m_oConnector.getUserIdx()
		};
		m_oConnector.execAsyncMethod("ansim.getDangerAreaList", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				Object[] arrayData = (Object[]) result;
				Map<String, Object> mapItem;
				for (int i=0; i<arrayData.length; i++) {
					mapItem = (Map<String, Object>) arrayData[i];
					try {
						PassAreaData passAreaData = new PassAreaData();
						passAreaData.id = Integer.parseInt((String) mapItem.get("Id"));
						passAreaData.name = (String) mapItem.get("Name");
						passAreaData.range = Integer.parseInt((String) mapItem.get("Range"));
						passAreaData.address = (String) mapItem.get("Address");
						passAreaData.isAlert = Integer.parseInt((String) mapItem.get("Isalert"));
						passAreaData.lat = Float.parseFloat((String) mapItem.get("Lat"));
						passAreaData.lon = Float.parseFloat((String) mapItem.get("Long"));
						mListDangerData.add(passAreaData);
					} catch (Exception e) {
					}
				}
				
				// Second redraw, now with both area lists filled.
				showMap(false);
			}
		}, this, false);
	}
	
	/**
	 * Records a point through GlobalFunction, then sends the stored coordinates to the server,
	 * each as a Base64-encoded decimal string; for example, lat 37.5f becomes the bytes of "37.5"
	 * encoded.
	 */
	private void uploadPosition() {
		GlobalFunction.putPointByTime(this);
		Log.d(TAG, "ansim.alertPosNew");
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		float lat = pref.getFloat("lat", 0);
		float lon = pref.getFloat("lon", 0);
		byte[] encLat = Base64.encodeBase64( String.valueOf(lat).getBytes() );
		byte[] encLon = Base64.encodeBase64( String.valueOf(lon).getBytes() );
		Object[] aParams = new Object[]{
				m_oConnector.getUserIdx(), 
				new String(encLat),
				new String(encLon),
				newLocation != null ? String.valueOf(newLocation.getAccuracy()) : ""
		};

		m_oConnector.execAsyncMethod("ansim.alertPosNew", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				String strRes = (String) result;
				
				if(strRes != null) {
					// Only the reply "0" shows the success toast; any other reply, or null, gives
					// no feedback.
					if(strRes.equals("0")) {
						Toast.makeText(Map1Activity.this, R.string.success_upload_position, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, this, false);
	}
}
