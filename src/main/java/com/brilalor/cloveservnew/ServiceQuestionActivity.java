package com.brilalor.cloveservnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilalor.cloveservnew.utils.Connector;

/**
 * The backend's question page for the logged-in user (a session page keyed by the user's idx),
 * opened from Setting2Activity.
 */
public class ServiceQuestionActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_question);
		
		setTab(5);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
		
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Connector.SERVER_GET_MOBILE_SESSION_URL + "?useridx=" + m_oConnector.getUserIdx() + "&menu=service_question");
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
