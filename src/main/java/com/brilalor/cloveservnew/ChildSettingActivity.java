package com.brilalor.cloveservnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilalor.cloveservnew.utils.Connector;

/**
 * The backend's child setting page for the logged-in parent (a session page keyed by the
 * user's idx), opened from Setting2Activity.
 */
public class ChildSettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.child_setting);
		
		setTab(5);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
		
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Connector.SERVER_CHILD_SETTING_URL + "?useridx=" + m_oConnector.getUserIdx() + "&menu=child_setting");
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
