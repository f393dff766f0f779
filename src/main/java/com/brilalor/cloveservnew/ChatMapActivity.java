/*
 * Shows one reported location on a Google map and a status line describing when and how precisely
 * it was sent. onCreate reads the coordinates, accuracy text, send time and index from the
 * launching intent, writes the send time into the status line, then calls showMap. showMap centres
 * the camera, pins a marker whose icon has the send time drawn on it, and starts a worker thread
 * that looks up an address. When that address is non-empty, the thread posts message 0 to
 * mhandler, which rewrites the status line as address, time and accuracy. A broadcast with action
 * "finish" closes the screen while the receiver is registered between onCreate and onDestroy.
 */
package com.brilalor.cloveservnew;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brilalor.cloveservnew.listdata.PassAreaData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.GlobalFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ChatMapActivity extends FragmentActivity {
	GoogleMap mGoogleMap;
	LatLng mLocation;
	float mLan;
	float mLon;
	String mLocaccu;
	long mTime;
	long mChildidx;

	public Connector m_oConnector = null;

	List<PassAreaData> mListPassData = new ArrayList<PassAreaData>();
	List<PassAreaData> mListDangerData = new ArrayList<PassAreaData>();
	public int mUserType;
	public BroadcastReceiver mMsgRecevier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("finish")) {
				ChatMapActivity.this.finish();
				overridePendingTransition(0, 0);
			}
		}
	};

	@Override
	@SuppressLint("SimpleDateFormat")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map3);

		m_oConnector = getConnector(this);
		findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});

		// Missing coordinates default to 0, so the map would centre on latitude 0, longitude 0.
		mLan = getIntent().getFloatExtra("lan", 0);
		mLon = getIntent().getFloatExtra("lon", 0);
		mLocaccu = getIntent().getStringExtra("locaccu");
		// Without a "time" extra the screen shows the moment it was opened as the send time.
		mTime = getIntent().getLongExtra("time", System.currentTimeMillis());
		mChildidx = getIntent().getLongExtra("idx", 0);

		Date regdate = new Date(mTime);
		// Pattern gives a 12-hour clock with the locale's AM/PM marker before the hours.
		String date = new SimpleDateFormat("yyyy.MM.dd a hh:mm").format(regdate);
		String strTime = getResources().getString(R.string.sent_time) + date;
		((TextView) findViewById(R.id.txtStatus)).setText(strTime);

		GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bmapView);
		mGoogleMap = mapFragment.getMap();

		// showMap uses mGoogleMap, so it must run after the map is fetched above.
		showMap();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("finish");
		// The receiver registered here is unregistered in onDestroy; the two calls must stay
		// paired or unregisterReceiver fails.
		registerReceiver(mMsgRecevier, intentFilter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mMsgRecevier);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

	@SuppressLint("SimpleDateFormat")
	private void showMap() {
		mLocation = new LatLng(mLan, mLon);
		// Zoom 16 frames the single point closely.
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.latitude, mLocation.longitude), 16));

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bmapView);
		// Looks up the view with id 1 inside the map fragment and, only when it sits in a
		// RelativeLayout, moves it to the top right with 10dp margins on every side.
		View locationButton = mapFragment.getView().findViewById(1);
		if (locationButton != null && locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			rlp.setMargins(margin, margin, margin, margin);
		}

		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread and writes mAddress, which mhandler reads only after
				// the message below is sent.
				mAddress = GlobalFunction.getAddress((float) mLocation.latitude, (float) mLocation.longitude);
				// An empty address sends nothing, so the status line keeps the time-only text set
				// in onCreate.
				if (mAddress.equals("") == false)
					mhandler.sendEmptyMessage(0);
			}
		});
		mThread.start();

		Date regdate = new Date(mTime);
		String date = new SimpleDateFormat("a hh:mm").format(regdate);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wide_endpos);
		Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		// Text size is 13dp converted to pixels, e.g. density 2.0 gives 26px.
		final float fpixels = metrics.density * 13;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(fpixels);
		paint.setColor(0xFF2222E8);

		Canvas canvasText = new Canvas(mutableBitmap);
		canvasText.drawBitmap(bitmap, 0, 0, paint);
		// Text starts at 13/25 of the icon width with its baseline at 5/6 of the height; for a
		// 100x60 icon that is x=52, y=50 with integer division.
		canvasText.drawText(date, 13 * canvasText.getWidth() / 25, 5 * canvasText.getHeight() / 6, paint);

		mGoogleMap.addMarker(new MarkerOptions().position(mLocation).icon(BitmapDescriptorFactory.fromBitmap(mutableBitmap)));
	}

	/**
	 * Restores the connector only on first use and returns the cached one afterwards.
	 */
	public Connector getConnector(Context m_Context) {
		if (m_oConnector == null) {
			m_oConnector = Connector.restoreConnector(m_Context);
		}

		return m_oConnector;
	}

	List<Marker> mListMarker = new ArrayList<Marker>();
	public String TAG = "CLoveService";
	String mAddress = "";
	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	private Handler mhandler = new Handler() {
		@SuppressLint("SimpleDateFormat")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				String strAddress = getResources().getString(R.string.detail_address1) + mAddress;

				Date regdate = new Date(mTime);
				String date = new SimpleDateFormat("yyyy.MM.dd a hh:mm").format(regdate);
				String strTime = getResources().getString(R.string.sent_time) + date;

				String strLocaccu = getLocAccuracy(mLocaccu);

				((TextView) findViewById(R.id.txtStatus)).setText(strAddress + "\n" + strTime + "\n" + strLocaccu);
			}
		};
	};

	/**
	 * Maps an accuracy in metres to a label: below 50 gives the "good" text, 50 up to below 500
	 * gives the distance, 500 or more adds the cell-location notice, and an empty string gives
	 * "--". For "123.7" the cast truncates to "123m"; "NaN" matches no branch and returns an empty
	 * string.
	 */
	public String getLocAccuracy(String locaccu) {
		String strLocaccu = "";
		if (locaccu.equals("") == false) {
			if (Float.parseFloat(locaccu) < 50) {
				strLocaccu = getResources().getString(R.string.accuracy) + " : " + getResources().getString(R.string.good);
			} else if (Float.parseFloat(locaccu) >= 50 && Float.parseFloat(locaccu) < 500) {
				strLocaccu = getResources().getString(R.string.loc_diff) + " : " + String.valueOf((int) Float.parseFloat(locaccu)) + "m";
			} else if (Float.parseFloat(locaccu) >= 500) {
				strLocaccu = getResources().getString(R.string.loc_diff) + " : " + String.valueOf((int) Float.parseFloat(locaccu)) + "m, " + getResources().getString(R.string.recv_cell_loc);
			}
		} else {
			strLocaccu = "--";
		}

		return strLocaccu;
	}
}
