/*
 * Shows one area on a Google map, centring the camera on its coordinates and drawing a circle of
 * its range around it. The street address is looked up on a worker thread, stored in mAddress, and
 * passed to the UI thread through mhandler, which then displays it. The reset button opens the
 * area editor with the same data. A successful edit ends this screen with RESULT_OK, so the screen
 * that opened it learns of the change.
 */
package com.brilalor.cloveservnew;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.brilalor.cloveservnew.listdata.PassAreaData;
import com.brilalor.cloveservnew.utils.GlobalFunction;

public class ChildPassAreaDetailActivity extends FragmentActivity implements View.OnClickListener{
	private PassAreaData mData;
	GoogleMap mGoogleMap;
	private String mAddress = "";
	LatLng mLocation = null;

	/**
	 * Created together with the activity on the main thread, so handleMessage runs on the UI
	 * thread and may touch views; only message 0 is handled.
	 */
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 0){
				showStatus();
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passareadetail);
		
		findViewById(R.id.btnReset).setOnClickListener(this);
		findViewById(R.id.btnPrev).setOnClickListener(this);
		
		GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		mGoogleMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.bmapView)).getMap();
		
		// The caller must supply the area as a Serializable "data" extra, because showMap reads
		// its fields at once.
		mData = (PassAreaData)getIntent().getSerializableExtra("data");
		showMap();
	}
	private void showMap()
	{
		mLocation = new LatLng(mData.lat, mData.lon);
		mGoogleMap.clear();
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.latitude, mLocation.longitude), 14.0f));
		
		CircleOptions circle = new CircleOptions();
		circle.center(mLocation);
		// Maps circles take their radius in meters, so the area's range is drawn as meters around
		// the centre.
		circle.radius(mData.range);
		circle.strokeColor(0xff02b4e0);
		circle.strokeWidth(2);
		circle.fillColor(0xa0c5e9eb);
		mGoogleMap.addCircle(circle);
		
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// Runs off the UI thread. An empty result sends no message, so the address view is
				// never made visible.
				mAddress = GlobalFunction.getAddress((float)mLocation.latitude, (float)mLocation.longitude);
				if(!mAddress.equals(""))
				{
					mhandler.sendEmptyMessage(0);
				}
			}
		});
		thread.start();
	}
	private void showStatus()
	{
		TextView txtStatus = (TextView)findViewById(R.id.txtAddress);
		txtStatus.setVisibility(View.VISIBLE);
		txtStatus.setText(mAddress);
	}
	@Override
	public void onBackPressed()
	{
		finish();
		// Called after finish to suppress the closing animation.
		overridePendingTransition(0, 0);
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnPrev)
		{
			finish();
			overridePendingTransition(0, 0);
		}else if(v.getId() == R.id.btnReset){
			Intent intent = new Intent(this, ChildPassAreaMakeActivity.class);
			intent.putExtra("data", mData);
			startActivityForResult(intent, 3);
			overridePendingTransition(0, 0);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
			// Passes the edit's success to the opening activity before closing, so it can refresh
			// its own data.
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0, 0);
		}
	}
}
