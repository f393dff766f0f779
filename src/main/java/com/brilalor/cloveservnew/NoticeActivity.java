package com.brilalor.cloveservnew;

import com.brilalor.cloveservnew.utils.Connector;

/**
 * Notice page of the backend, opened from Setting2Activity.
 */
public class NoticeActivity extends HelpActivity {

	@Override
	int pageLayout() {
		return R.layout.notice;
	}
	
	@Override
	String pageUrl() {
		return Connector.SERVER_NOTICEURL;
	}
}
