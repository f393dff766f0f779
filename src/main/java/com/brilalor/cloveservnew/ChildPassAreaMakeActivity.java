/*
 * Builds the add-or-edit screen for a circular area around a map point for one child. onCreate
 * picks the mode from the "data" extra and picks the child idx: first the extra, then the
 * "childIdxForMain" preference, then the first local member. It also wires the map tap. A tap
 * stores mLat/mLon and redraws through showMap, then looks up the address on a worker thread;
 * mhandler's message 0 carries that address back to the field. Save checks the fields and sends
 * the subclass hooks' add or modify method; a "0" reply closes with RESULT_OK.
 */
package com.brilalor.cloveservnew;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

import java.util.List;

/**
 * Adds a safe area for the child of the "idx" extra, or edits the area of the "data" extra (then
 * the child is the one chosen on the parent map). A tap on the map places the area and fills the
 * address. ChildDangerAreaMakeActivity reuses it with the danger-area methods.
 */
public class ChildPassAreaMakeActivity extends FragmentActivity implements View.OnClickListener {
	public String TAG = "CLoveService";
	public Connector m_oConnector = null;
	GoogleMap mGoogleMap;
	EditText mEditName, mEditRange, mEditAddress;
	PassAreaData mData;
	boolean mIsModify;
	long mIdx;
	double mLat, mLon;
	String mAddress = "";
	
	/**
	 * Runs on the thread that created the activity, so the address found on the worker thread is
	 * written to the EditText here and not from that thread; 0 is the only message sent.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				mEditAddress.setText(mAddress);
			}
		}
	};
	
	/**
	 * These five hooks are what ChildDangerAreaMakeActivity overrides: the title, both server
	 * method names and the two circle colors.
	 */
	protected int getTitleId() { return R.string.pass_area; }
	protected String getAddMethod() { return "ansim.addPassArea"; }
	protected String getModifyMethod() { return "ansim.modifyPassArea"; }
	protected int getStrokeColor() { return 0xff02b4e0; }
	protected int getFillColor() { return 0xa0c5e9eb; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passareamake);
		
		((TextView)findViewById(R.id.txtTitle)).setText(getTitleId());
		findViewById(R.id.btnPrev).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		mEditName = (EditText)findViewById(R.id.editName);
		mEditRange = (EditText)findViewById(R.id.editRange);
		mEditAddress = (EditText)findViewById(R.id.editAddress);
		
		m_oConnector = Connector.restoreConnector(this);
		
		// An area passed in means edit mode; otherwise a fresh PassAreaData supplies the starting
		// lat, lon and range, whatever its defaults are.
		mData = (PassAreaData)getIntent().getSerializableExtra("data");
		mIsModify = (mData != null);
		if(mIsModify) {
			mEditName.setText(mData.name);
			mEditRange.setText(String.valueOf(mData.range));
			mEditAddress.setText(mData.address);
		} else {
			mData = new PassAreaData();
		}
		mLat = mData.lat;
		mLon = mData.lon;
		
		// 0 means no child was passed; the fallbacks leave it 0 only when the preference is 0 and
		// the members table is empty.
		mIdx = getIntent().getLongExtra("idx", 0);
		if(mIdx == 0) {
			// Same child as PositionMapActivity shows: the chosen one, else the first member.
			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
			mIdx = pref.getInt("childIdxForMain", 0);
			if(mIdx == 0) {
				DbAdapter dbAdapter = new DbAdapter(this);
				dbAdapter.open();
				List<MemberData> list = dbAdapter.getMemberList();
				dbAdapter.close();
				if(list.size() != 0)
					mIdx = list.get(0).idx;
			}
		}
		
		GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		mGoogleMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.bmapView)).getMap();
		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng loc) {
				// The tap point replaces the stored coordinates before showMap, so the marker and
				// circle move at once while the address lookup runs off the UI thread.
				mLat = loc.latitude;
				mLon = loc.longitude;
				showMap();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// An empty answer sends no message, so the address already in the field,
						// typed or found earlier, is kept.
						mAddress = GlobalFunction.getAddress((float)mLat, (float)mLon);
						if(!mAddress.equals(""))
							mhandler.sendEmptyMessage(0);
					}
				}).start();
			}
		});
		
		// Edit mode draws the stored area; a new area only moves the camera to the starting point
		// at zoom 14 until the first tap.
		if(mIsModify)
			showMap();
		else
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat, mLon), 14.0f));
	}
	
	/**
	 * Redraws from scratch: clear removes the previous marker and circle, so only the current one
	 * is shown. The radius is the typed range when it parses and mData.range otherwise, e.g. "300
	 * " gives 300 after trim, while "abc" keeps mData.range.
	 */
	private void showMap() {
		LatLng pos = new LatLng(mLat, mLon);
		int range = mData.range;
		try {
			range = Integer.parseInt(mEditRange.getText().toString().trim());
		} catch(Exception e) { }
		
		mGoogleMap.clear();
		mGoogleMap.addMarker(new MarkerOptions().position(pos));
		CircleOptions circle = new CircleOptions();
		circle.center(pos);
		circle.radius(range);
		circle.strokeColor(getStrokeColor());
		circle.strokeWidth(2);
		circle.fillColor(getFillColor());
		mGoogleMap.addCircle(circle);
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 14.0f));
	}
	
	/**
	 * Checks the name, then a positive range, then a non-empty address, and the first one that
	 * fails shows its toast and sends nothing. A range that does not parse stays 0 and fails, as
	 * does a parsed "-5".
	 */
	private void saveData() {
		String name = mEditName.getText().toString().trim();
		String address = mEditAddress.getText().toString().trim();
		int range = 0;
		try {
			range = Integer.parseInt(mEditRange.getText().toString().trim());
		} catch(Exception e) { }
		
		if(name.equals("")) {
			Toast.makeText(this, R.string.input_name, Toast.LENGTH_SHORT).show();
			return;
		}
		if(range <= 0) {
			Toast.makeText(this, R.string.input_range, Toast.LENGTH_SHORT).show();
			return;
		}
		if(address.equals("")) {
			Toast.makeText(this, R.string.input_address, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String method;
		Object[] aParams;
		// Modify puts the area's id after the child idx; both calls narrow the idx to int and pass
		// the coordinates as decimal strings.
		if(mIsModify) {
			method = getModifyMethod();
			aParams = new Object[]{ (int)mIdx, mData.id, name, range, address, String.valueOf(mLat), String.valueOf(mLon) };
		} else {
			method = getAddMethod();
			aParams = new Object[]{ (int)mIdx, name, range, address, String.valueOf(mLat), String.valueOf(mLon) };
		}
		Log.d(TAG, method);
		m_oConnector.execAsyncMethod(method, aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				// Only the string "0" counts as success; any other reply leaves the screen open
				// with the entered values.
				if("0".equals(result)) {
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(0, 0);
				}
			}
		}, this, true);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnPrev) {
			finish();
			overridePendingTransition(0, 0);
		} else if(v.getId() == R.id.btnSave) {
			saveData();
		}
	}
}
