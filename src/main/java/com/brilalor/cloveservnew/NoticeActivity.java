package com.brilalor.cloveservnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilalor.cloveservnew.utils.Connector;

/**
 * Notice page of the backend, opened from Setting2Activity.
 */
public class NoticeActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		
		setTab(5);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
		
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Connector.SERVER_NOTICEURL);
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
