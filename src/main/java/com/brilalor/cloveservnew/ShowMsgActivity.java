/*
 * Shows the text passed in the "content" extra and, when the confirm button is tapped, returns to
 * LogoActivity, handing back the "notice" and "state" flags it received. Back closes it without
 * that hand-off.
 */
package com.brilalor.cloveservnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ShowMsgActivity extends BaseActivity implements View.OnClickListener
{
	boolean isNotice = false;
	boolean isState = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showmsg);
		
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		
		String content = getIntent().getStringExtra("content");
		
		TextView txtView = (TextView)findViewById(R.id.txtContent);
		txtView.setText(content);
		
		// Both flags default to false when the extra is absent, and they are only used when they
		// are passed on to LogoActivity on confirm.
		isNotice = getIntent().getBooleanExtra("notice", false);
		isState = getIntent().getBooleanExtra("state", false);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// Passing 0, 0 suppresses the close animation; the confirm path does the same.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btnConfirm:
		{
			Intent intent = new Intent(this, LogoActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing LogoActivity in the task to the front
			// and clears what is above it, rather than stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			intent.putExtra("notice", isNotice);
			intent.putExtra("state", isState);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
		break;
		}
	}
}
