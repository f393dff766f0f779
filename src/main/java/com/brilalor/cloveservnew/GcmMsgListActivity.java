/*
 * Builds a read-only list of received messages from the local database. It loads the members and
 * the current user's chat rows, walks the chats from the end and skips own messages. Each
 * remaining message gets one inflated row with a sender name, a formatted date and the content.
 * Type 3 messages show a sentence built from the name in place of their stored content.
 */
package com.brilalor.cloveservnew;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalor.cloveservnew.listdata.ChatData;
import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.brilalor.cloveservnew.utils.GlobalConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Received messages of the local chat store, newest first. As in ChatActivity, a message with
 * fromidx > 0 was received; the own ones are stored with fromidx 0. Opened over Setting2Activity,
 * so back just closes it.
 */
public class GcmMsgListActivity extends BaseActivity implements View.OnClickListener {

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gcmmsg_list);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
		
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		ArrayList<MemberData> listMember = dbAdapter.getMemberList();
		ArrayList<ChatData> listChat = dbAdapter.getChatList(m_oConnector.getUserIdx().intValue(), 0);
		dbAdapter.close();
		
		LinearLayout layoutData = (LinearLayout) findViewById(R.id.layoutData);
		LayoutInflater factory = LayoutInflater.from(this);
		
		// getChatList is ordered oldest first
		for (int i = listChat.size() - 1; i >= 0; i--) {
			ChatData data = listChat.get(i);
			if (data.fromidx <= 0) {
				continue;
			}
			
			String name = data.title;
			// The last matching member wins; with no match the stored title stays as the name.
			for (int j = 0; j < listMember.size(); j++) {
				if (listMember.get(j).idx == data.fromidx) {
					name = listMember.get(j).name;
				}
			}
			// Type 2 messages always show their stored title, even from a known member, and a null
			// member name also falls back to the title.
			if (data.type == 2 || name == null) {
				name = data.title;
			}
			
			String content = data.content;
			if (data.type == 3) {
				content = String.format(getResources().getString(R.string.sent_who_pos), name);
			}
			
			View row_item = factory.inflate(R.layout.row_item_notice, null);
			((TextView) row_item.findViewById(R.id.txtTitle)).setText(name);
			((TextView) row_item.findViewById(R.id.txtDate)).setText(new SimpleDateFormat(GlobalConstant.TIME_FORMAT).format(new Date(data.regdate)));
			((TextView) row_item.findViewById(R.id.txtContent)).setText(content);
			layoutData.addView(row_item);
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnPrev) {
			onBackPressed();
		}
	}
}
