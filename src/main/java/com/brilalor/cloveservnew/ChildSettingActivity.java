package com.brilalor.cloveservnew;

import com.brilalor.cloveservnew.utils.Connector;

/**
 * The backend's child setting page for the logged-in parent (a session page keyed by the
 * user's idx), opened from Setting2Activity.
 */
public class ChildSettingActivity extends HelpActivity {

	@Override
	int pageLayout() {
		return R.layout.child_setting;
	}
	
	@Override
	String pageUrl() {
		return Connector.SERVER_CHILD_SETTING_URL + "?useridx=" + m_oConnector.getUserIdx() + "&menu=child_setting";
	}
}
