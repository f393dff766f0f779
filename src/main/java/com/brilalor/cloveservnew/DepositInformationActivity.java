package com.brilalor.cloveservnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Bank transfer (deposit) information for extending the service, Korean locale only (Setting2Activity
 * hides its button otherwise). The text is in the layout.
 */
public class DepositInformationActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deposit_information);
		
		setTab(5);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, Setting2Activity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnPrev) {
			onBackPressed();
		}
	}
}
