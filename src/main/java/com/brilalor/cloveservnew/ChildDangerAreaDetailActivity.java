/*
 * Shows one danger area on a map, taken from the serialized PassAreaData passed as "data". The map
 * is cleared, centred on the area at zoom 14 and overlaid with a circle of the area's range, while
 * a worker thread looks up an address and, if it is non-empty, mhandler shows it in txtAddress.
 * The reset button opens ChildDangerAreaMakeActivity with the same data under request code 3; an
 * OK result from it is passed back with setResult and this screen closes.
 */
package com.brilalor.cloveservnew;

import android.app.Activity;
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

public class ChildDangerAreaDetailActivity extends FragmentActivity implements View.OnClickListener {
	GoogleMap mGoogleMap;
	private PassAreaData mData;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passareadetail);

		((TextView) findViewById(R.id.txtTitle)).setText(R.string.danger_area);
		findViewById(R.id.btnReset).setOnClickListener(this);
		findViewById(R.id.btnPrev).setOnClickListener(this);

		GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bmapView);
		mGoogleMap = mapFragment.getMap();

		// Must be read before showMap, which builds the circle from mData.
		mData = (PassAreaData) getIntent().getSerializableExtra("data");
		showMap();
	}

	LatLng mLocation = null;

	private void showMap() {
		mLocation = new LatLng(mData.lat, mData.lon);
		// Removes any earlier overlays so only this area's circle remains.
		mGoogleMap.clear();

		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.latitude, mLocation.longitude), 14));

		CircleOptions circle = new CircleOptions();
		circle.center(mLocation);
		// CircleOptions takes the radius in metres, so range is treated as metres.
		circle.radius(mData.range);
		circle.strokeColor(0xFFED1C24);
		circle.strokeWidth(2);
		// Alpha 0xA0 keeps the fill partly transparent so the map shows through.
		circle.fillColor(0xA0EBBFB6);

		mGoogleMap.addCircle(circle);
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; the handler reads mAddress only after the message is
				// posted.
				mAddress = GlobalFunction.getAddress((float) mLocation.latitude, (float) mLocation.longitude);
				if (mAddress.equals("") == false)
					mhandler.sendEmptyMessage(0);
			}
		});
		mThread.start();

	}

	private String mAddress = "";
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				showStatus();
			}
		};
	};

	private void showStatus() {
		TextView txtStatus = (TextView) findViewById(R.id.txtAddress);
		// The address view becomes visible only once a non-empty address arrives.
		txtStatus.setVisibility(View.VISIBLE);
		txtStatus.setText(mAddress);
	}

	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnPrev) {
			this.finish();
			this.overridePendingTransition(0, 0);
		} else if (v.getId() == R.id.btnReset) {
			Intent intent = new Intent(this, ChildDangerAreaMakeActivity.class);
			intent.putExtra("data", mData);
			startActivityForResult(intent, 3);
			this.overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result closes this screen regardless of request code, and it reports OK upward
		// without passing on the returned intent.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();

			this.overridePendingTransition(0, 0);
		}
	}
}
