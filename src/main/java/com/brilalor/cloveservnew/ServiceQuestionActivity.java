package com.brilalor.cloveservnew;

import com.brilalor.cloveservnew.utils.Connector;

/**
 * The backend's question page for the logged-in user (a session page keyed by the user's idx),
 * opened from Setting2Activity.
 */
public class ServiceQuestionActivity extends HelpActivity {

	@Override
	int pageLayout() {
		return R.layout.service_question;
	}
	
	@Override
	String pageUrl() {
		return Connector.SERVER_GET_MOBILE_SESSION_URL + "?useridx=" + m_oConnector.getUserIdx() + "&menu=service_question";
	}
}
