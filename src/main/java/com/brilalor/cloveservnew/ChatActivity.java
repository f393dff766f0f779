/*
 * Shows a chat screen for one selected member, or for all members when mSelMemberIdx is 0. It
 * fetches messages through Connector, stores them in the local database with DbAdapter, and draws
 * them as rows in a LinearLayout inside a ScrollView. On creation it loads members from the
 * database, fetches the server list, stores every row, calls delChatHistoryBefore3days, and
 * rebuilds the screen from the database. A "chat" broadcast makes reloadChat append new rows
 * directly without a rebuild, and "finish" closes the screen. Unread counters live in
 * SharedPreferences under "noread" plus the member idx, and mStartDate is shared by loadChatFromDB
 * and showChat to place date headers.
 */
package com.brilalor.cloveservnew;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.cloveservnew.dialog.ChangeMemberDlg;
import com.brilalor.cloveservnew.listdata.ChatData;
import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ChatActivity extends BaseActivity {
	ArrayList<ChatData> mListChat;
	LinearLayout mLayoutData;
	ScrollView mScrollView;
	ArrayList<MemberData> mListMember;
	/**
	 * 0 means every member: it shows all chats, resets every unread counter and sends to every
	 * member at once.
	 */
	long mSelMemberIdx = 0;
	long mLastIdx = 0;
	float mLastLat = 0;
	float mLastLon = 0;
	String mLastAccu = "";
	long mLastRegdate = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chat);
		
		mLayoutData = (LinearLayout) findViewById(R.id.layoutData);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		
		// loadMember must run before the server fetch, because getName and showNoReadCnt walk
		// mListMember and would fail on a null list.
		initButtons();
		loadMember();
		loadChatFromServer();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("chat");
		filter.addAction("finish");
		// Registered here and unregistered in onDestroy, so the receiver only lives as long as
		// this activity.
		registerReceiver(mMsgRecevier, filter);
			
		NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mManager.cancelAll();
	}

	/**
	 * With a single member selected, that member's counter is reset and the badge shows the sum of
	 * the others; for example, counters of 2 and 3 for two other members show "5". With all
	 * members selected, every counter is zeroed and the badge is hidden.
	 */
	private void showNoReadCnt() {
		if (mSelMemberIdx == 0) {
			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			for (int i = 0; i < mListMember.size(); i++) {
				MemberData data = mListMember.get(i);
				editor.putInt("noread" + data.idx, 0);
			}
			findViewById(R.id.txtNoReadCnt).setVisibility(View.GONE);
			editor.commit();
		}
		else {
			int totalCnt = 0;
			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			for (int i = 0; i < mListMember.size(); i++) {
				MemberData data = mListMember.get(i);
				if (data.idx == mSelMemberIdx) {
					editor.putInt("noread" + data.idx, 0);		
					editor.commit();
				}				
				else {
					int cnt = pref.getInt("noread" + data.idx, 0);
					totalCnt += cnt;
				}				
			}
			if (totalCnt == 0) {
				findViewById(R.id.txtNoReadCnt).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.txtNoReadCnt).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtNoReadCnt)).setText(String.valueOf(totalCnt));
			}
		}		
	}
	
	/**
	 * Parses rows the same way as loadChatFromServer, but draws each row straight away instead of
	 * rebuilding the screen from the database.
	 */
	private void reloadChat() {		
		Connector oConnector = Connector.restoreConnector(ChatActivity.this);
		Object[] aParams = {oConnector.getUserIdx()};
		Log.d(TAG, "starting ansim.getChatList");
		oConnector.execAsyncMethod("ansim.getChatList", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				Object[] dataArray = (Object[]) result;
				long lastRegdate = 0;
				
				DbAdapter dbAdapter = new DbAdapter(ChatActivity.this);
				dbAdapter.open();
				for (int i = 0; i < dataArray.length; i++) {
					@SuppressWarnings("unchecked")
					Map<String, Object> mapItem = (Map<String, Object>) dataArray[i];
					ChatData data = new ChatData();
					try {
						// json 형식에서 idx value가 없거나, 문자열을 정수로 변환할 수 없는 경우에 대한 예외처리							
						data.idx = Long.parseLong((String) mapItem.get("Idx")); 		
						data.type = Integer.parseInt((String) mapItem.get("Type"));
						data.fromidx = Long.parseLong((String) mapItem.get("FromIdx"));
						data.title = (String) mapItem.get("Title");
						data.content = (String) mapItem.get("Content");
						data.url = (String) mapItem.get("Url");
						// A cast of a missing value yields null and does not throw; only a
						// non-String value reaches the fallback "0".
						try {
							data.locaccu = (String) mapItem.get("Locaccu");
						}
						catch (Exception e) {
							data.locaccu = "0";
						}					
						// The server sends seconds, and Date needs milliseconds; 1000 becomes
						// 1,000,000.
						data.regdate = Long.parseLong((String) mapItem.get("Regdate")) * 1000L;
						if (data.regdate > lastRegdate) {
							lastRegdate = data.regdate;
						}					
						try {
							// Float.parseFloat throws on null or non-numeric text, so a missing
							// coordinate becomes 0 instead of dropping the row.
							data.lat = Float.parseFloat((String) mapItem.get("Lat"));
						}
						catch (Exception e) {
							data.lat = 0;
						}
						try {
							data.lon = Float.parseFloat((String) mapItem.get("Long"));
						}
						catch (Exception e) {
							data.lon = 0;
						}
						// Incoming rows store the local user's idx both as owner and as recipient.
						data.myidx = m_oConnector.getUserIdx().intValue();					
						data.toidx = m_oConnector.getUserIdx().intValue();			
						
						dbAdapter.insertChatData(data);
						
						// A row is drawn only if it comes from the selected member or the
						// all-members view is open. The badge is refreshed for every row either
						// way.
						if (data.fromidx == mSelMemberIdx || mSelMemberIdx == 0) {
							showChat(data);
							scrollToLast();
							showNoReadCnt();
						}			
						else {
							showNoReadCnt();
						}
					}
					catch (Exception e) {}
				}		
				
				dbAdapter.close();
			}
		}, this, false);	
	}

	
	/**
	 * Drops rows from the top while their tag is older than lastregdate minus three days
	 * (259,200,000 ms). It stops at the first newer row or when no rows are left, so it expects
	 * the oldest rows first. For example, lastregdate 300,000,000 gives a cutoff of 40,800,000.
	 */
	public void removeOldChat(long lastregdate) {		
		while (true) {
			if (mLayoutData.getChildCount() > 0) {
				View row_item = mLayoutData.getChildAt(0);
				long regdate = (Long) row_item.getTag();
				if (regdate < lastregdate - 3 * 24 * 60 * 60 * 1000) {
					mLayoutData.removeView(row_item);
				}
				else {
					break;
				}
			}
			else {
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mMsgRecevier);
		super.onDestroy();		
	}
	
	@Override
	public void onResume() {
		// Notifications are cleared again each time the screen comes back to the foreground.
		NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mManager.cancelAll();
    	
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Passing 0 and 0 turns off the exit animation; the same call follows each navigation
		// below.
		overridePendingTransition(0, 0);
	}
		
	public BroadcastReceiver mMsgRecevier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("chat")) {
				reloadChat();
			}
			else if (intent.getAction().equals("finish")) {
				finish();
				overridePendingTransition(0, 0);
			}
		}
	};
	
	private void initButtons() {
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				sendChat();
			}
		});
		
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mIsChild comes from BaseActivity and picks which screen the close button returns
				// to.
				if (!mIsChild) {
					Intent intent = new Intent (ChatActivity.this, PositionMapActivity.class);
		  			ChatActivity.this.startActivity (intent);
		  			overridePendingTransition(0, 0);
		  			finish();
				}
				else {
					Intent intent = new Intent (ChatActivity.this, Home1Activity.class);
		  			ChatActivity.this.startActivity (intent);
		  			overridePendingTransition(0, 0);
		  			finish();
				}
			}
		});
		
		findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeMemberDlg dlg = new ChangeMemberDlg(ChatActivity.this, mListMember);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ChangeMemberDlg _dlg = (ChangeMemberDlg) dialog;	
						// A negative idx from the dialog leaves the current selection alone, while
						// 0 switches to the all-members view. Any change rebuilds the screen from
						// the database.
						if (_dlg.mSelMemberIdx >= 0) {
							mSelMemberIdx = _dlg.mSelMemberIdx;
							((TextView)findViewById(R.id.txtName)).setText(_dlg.mSelMemberName);
							loadChatFromDB();
						}												
					}
				});
				dlg.show();		
			}
		});
	}
	
	private void sendChat() {
		String strContent = ((EditText)findViewById(R.id.editChat)).getText().toString();
		// Empty input sends nothing.
		if (!strContent.equals("")) {
			String members = "";
			// Member idxs 4, 7 and 9 are joined as "4|7|9"; a single selected member is sent as
			// its idx alone.
			if (mSelMemberIdx == 0) {
				for (int i = 0; i < mListMember.size(); i++) {
					MemberData mem = mListMember.get(i);
					if (i == 0) {
						members += mem.idx;
						
					}
					else {
						members += "|" + mem.idx;
					}
				}
			}		
			else {
				members += String.valueOf(mSelMemberIdx);
			}
			
			Object[] aParams = { m_oConnector.getUserIdx(), members, strContent };
			Log.d(TAG, "starting ansim.writeChat");
			m_oConnector.execAsyncMethod("ansim.writeChat", aParams, new Connector.Callback() {
				@Override
				public void callFinished(Object result) {
					// Only the string "0" counts as success. A null or any other result shows the
					// failure toast and keeps the typed text.
					if (result != null && ((String)result).equals("0")) {
						ChatData chat = new ChatData();
						// The text is read from the box again at callback time, and the box is
						// cleared only after the send succeeds.
						chat.content = ((EditText)findViewById(R.id.editChat)).getText().toString();
						chat.idx = 0;
						// fromidx 0 makes showChat draw this as a sent row; regdate uses the
						// device clock, not server time.
						chat.fromidx = 0;
						chat.lat = 0;
						chat.lon = 0;
						chat.myidx = m_oConnector.getUserIdx().intValue();
						chat.regdate = System.currentTimeMillis();
						chat.title = "";
						chat.url = "";
						chat.locaccu = "0";
						chat.type = 0;
						chat.toidx = mSelMemberIdx;
						((EditText)findViewById(R.id.editChat)).setText("");
						
						showChat(chat);
						DbAdapter dbAdapter = new DbAdapter(ChatActivity.this);
						dbAdapter.open();						
						dbAdapter.insertChatData(chat);						
						dbAdapter.close();
						
						scrollToLast();
					}
					else {
						Toast.makeText(ChatActivity.this, R.string.fail_send_chat, Toast.LENGTH_SHORT).show();
					}
				}
			}, this, true);
		}
	}
	
	private void loadMember() {
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		mListMember = dbAdapter.getMemberList();
		dbAdapter.close();
	}
	
	private void loadChatFromServer() {
		Object[] aParams = { m_oConnector.getUserIdx() };
		Log.d(TAG, "starting ansim.getChatList");
		// Every row is stored before the history purge, and loadChatFromDB then draws from the
		// database, so the screen shows the database and not the raw response.
		m_oConnector.execAsyncMethod("ansim.getChatList", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				Object[] dataArray = (Object[]) result;
				
				DbAdapter dbAdapter = new DbAdapter(ChatActivity.this);
				dbAdapter.open();
				for (int i = 0; i < dataArray.length; i++) {
					@SuppressWarnings("unchecked")
					Map<String, Object> mapItem = (Map<String, Object>) dataArray[i];
					ChatData data = new ChatData();
					try {
						// json 형식에서 idx value가 없거나, 문자열을 정수로 변환할 수 없는 경우에 대한 예외처리							
						data.idx = Long.parseLong((String) mapItem.get("Idx")); 		
						data.type = Integer.parseInt((String) mapItem.get("Type"));
						data.fromidx = Long.parseLong((String) mapItem.get("FromIdx"));
						data.title = (String) mapItem.get("Title");
						data.content = (String) mapItem.get("Content");
						data.url = (String) mapItem.get("Url");
						data.regdate = Long.parseLong((String) mapItem.get("Regdate")) * 1000L;					
						try {
							data.locaccu = (String) mapItem.get("Locaccu");
						}
						catch (Exception e) {
							data.locaccu = "0";
						}				
						try {
							data.lat = Float.parseFloat((String) mapItem.get("Lat"));
						}
						catch (Exception e) {
							data.lat = 0;
						}
						try {
							data.lon = Float.parseFloat((String) mapItem.get("Long"));
						}
						catch (Exception e) {
							data.lon = 0;
						}
						data.myidx = m_oConnector.getUserIdx().intValue();					
						data.toidx = m_oConnector.getUserIdx().intValue();			
						
						dbAdapter.insertChatData(data);
					}
					catch (Exception e) {
						// A bad row is logged and skipped; the remaining rows are still stored.
						e.printStackTrace();							
					}
				}
				dbAdapter.delChatHistoryBefore3days();
				dbAdapter.close();		
				
				loadChatFromDB();	
			}
		}, this, true);
	}

	private void loadChatFromDB() {
		// Clearing mStartDate makes the first row after a rebuild get a date header again.
		mLayoutData.removeAllViews();		
		mStartDate = "";
		
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		// Rows come back filtered by the local user and by the selected member, where 0 means all.
		mListChat = dbAdapter.getChatList(m_oConnector.getUserIdx().intValue(), mSelMemberIdx);
		dbAdapter.close();
		
		for (int i = 0; i < mListChat.size(); i++) {
			showChat(mListChat.get(i));
		}
		scrollToLast();
		showNoReadCnt();
	}
	
	/**
	 * Returns "" when no member matches, so the name field is blank for unknown senders.
	 */
	private String getName(long idx) {
		String nickname = "";
		for (int i = 0; i < mListMember.size(); i++) {
			MemberData mem = mListMember.get(i);
			if (mem.idx == idx) {
				nickname = mem.nickname;
				break;
			}
		}
		return nickname;
	}
	
	private void scrollToLast() {
		// Posted so the scroll runs after the newly added rows are laid out; scrolling right away
		// would stop short of the last row.
		mScrollView.post(new Runnable() {        
			@Override
	        public void run() {        
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);		
			}
		});
	}
	
	String mStartDate = "";
	@SuppressLint("SimpleDateFormat")
	private void showChat(ChatData data) {
		Date regdate = new Date(data.regdate);
		
		String date = new SimpleDateFormat("yyyy.MM.dd").format(regdate); 
		// "a hh:mm" gives the AM/PM marker and 12-hour time, such as PM 03:05.
		String time = new SimpleDateFormat("a hh:mm").format(regdate);
		
  		LayoutInflater factory = LayoutInflater.from(this);
		// A date header is added whenever the day differs from the last shown row. mStartDate
		// carries across calls until loadChatFromDB clears the screen.
		if (!mStartDate.equals(date)) {
			mStartDate = date;
			
			// Date headers get the same Date tag as message rows, so every child of mLayoutData
			// carries a tag.
			View row_item = factory.inflate(R.layout.row_chat_date, null);
			((TextView)row_item.findViewById(R.id.txtDate)).setText(date);
			mLayoutData.addView(row_item);
			row_item.setTag(regdate);
		}
		
		// A positive fromidx means the row came from another member; 0, used for locally sent
		// rows, uses the sent layout.
		if (data.fromidx > 0) {
			View row_item = factory.inflate(R.layout.row_chat_recv, null);
			((TextView)row_item.findViewById(R.id.txtDate)).setText(time);
			// Type 1 is text that can hold a link, type 2 uses the row's title as the name, and
			// type 3 is a position alert. Any other type shows only the time.
			if (data.type == 1) {
				((TextView)row_item.findViewById(R.id.txtContent)).setText(data.content);			
				((TextView)row_item.findViewById(R.id.txtName)).setText(getName(data.fromidx));
				// The URL is kept in a keyed tag so the shared click handler reads it from the
				// clicked view.
				row_item.findViewById(R.id.txtContent).setTag(R.string.key_param1, String.valueOf(data.url));
				if (!data.url.trim().equals("")) {
					row_item.findViewById(R.id.txtContent).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String url = (String) v.getTag(R.string.key_param1);
							try {
								// If no app can open the URI, the exception is swallowed and
								// nothing happens.
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 								
								startActivity(i);
							}
							catch (Exception e) {
								
							}							
						}
					});
				}				
			}						
			else if (data.type == 2) {				
				((TextView)row_item.findViewById(R.id.txtContent)).setText(data.content);		
				((TextView)row_item.findViewById(R.id.txtName)).setText(data.title);
			}
			else if (data.type == 3) {
				((TextView)row_item.findViewById(R.id.txtContent)).setText(String.format(getResources().getString(R.string.sent_who_pos), getName(data.fromidx)));			
				((TextView)row_item.findViewById(R.id.txtName)).setText(R.string.pos_alarm);
				// The unkeyed tag holds the sender idx as a boxed Long. The keyed tags hold lat,
				// lon, regdate and accuracy as strings, which the click handler parses back.
				row_item.findViewById(R.id.txtContent).setTag(data.fromidx);
				row_item.findViewById(R.id.txtContent).setTag(R.string.key_param1, String.valueOf(data.lat));
				row_item.findViewById(R.id.txtContent).setTag(R.string.key_param2, String.valueOf(data.lon));
				row_item.findViewById(R.id.txtContent).setTag(R.string.key_param3, String.valueOf(data.regdate));				
				row_item.findViewById(R.id.txtContent).setTag(R.string.key_param4, data.locaccu);
				row_item.findViewById(R.id.txtContent).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long idx = (Long) v.getTag();	
						String lat = (String) v.getTag(R.string.key_param1);
						String lon = (String) v.getTag(R.string.key_param2);
						String regdate = (String) v.getTag(R.string.key_param3);
						String locaccu = (String) v.getTag(R.string.key_param4);
						try {
							// If a value fails to parse, the handler logs the error and does not
							// open the map.
							float flat = Float.parseFloat(lat);
							float flon = Float.parseFloat(lon);
							long lregdate = Long.parseLong(regdate);
							
				  			Intent intent = new Intent (ChatActivity.this, ChatMapActivity.class);								
				  			intent.putExtra("idx", idx);
				  			// The key "lan" carries the latitude, so the map screen must read it
				  			// under that name.
				  			intent.putExtra("lan", flat);
				  			intent.putExtra("lon", flon);
				  			intent.putExtra("locaccu", locaccu);	
				  			intent.putExtra("time", lregdate);
				  			ChatActivity.this.startActivity(intent);
				  			overridePendingTransition(0, 0);				
						}
						catch (Exception e) {
							e.printStackTrace();
						}								
					}
				});
			}			
			mLayoutData.addView(row_item);
			row_item.setTag(regdate);
		}
		else {
			View row_item = factory.inflate(R.layout.row_chat_send, null);
			((TextView)row_item.findViewById(R.id.txtDate)).setText(time);
			((TextView)row_item.findViewById(R.id.txtContent)).setText(data.content);			
			mLayoutData.addView(row_item);
			row_item.setTag(regdate);
		}
	}
	
	/**
	 * Makes a blocking HTTP request and decodes the body into a bitmap. It returns null when the
	 * request or the decode fails. On Android's main thread the network call throws, and the catch
	 * turns that into a null result. The stream and connection are closed in finally, whatever the
	 * outcome.
	 */
	public static Bitmap loadWebImage(String url) {
		Bitmap bitmap = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			URL imgUrl = new URL(url);
			conn = (HttpURLConnection) imgUrl.openConnection();			
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {		
			if (is != null) {
				try { is.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			if (conn != null) {
				conn.disconnect();
			}
		}		
		return bitmap;
	}
}
