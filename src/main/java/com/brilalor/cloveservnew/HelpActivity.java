package com.brilalor.cloveservnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilalor.cloveservnew.utils.Connector;

/**
 * Help page of the backend. Opened from both settings screens, so back returns to the child's
 * (Setting1Activity) or the parent's (Setting2Activity) settings. The other pages of the backend
 * (notice, child setting, service question) are this screen with their own layout and address.
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(pageLayout());
		
		setTab(5);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
		
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(pageUrl());
	}
	
	int pageLayout() {
		return R.layout.help;
	}
	
	String pageUrl() {
		return Connector.SERVER_HELPURL;
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, mIsChild ? Setting1Activity.class : Setting2Activity.class);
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
