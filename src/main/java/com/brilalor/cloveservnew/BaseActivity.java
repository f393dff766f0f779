/*
 * Serves as the shared base for the app's screens. On creation it restores the server Connector,
 * reads the stored user type to choose child or guardian mode, and records the installed version
 * code. It also listens for a "finish" broadcast so that screens close together. Screens that call
 * setTab get a mode-specific tab bar and an unread-chat badge, kept current by a "chat" broadcast
 * and by onResume. Server calls go through the Connector asynchronously and chain: getItemEndDate
 * stores item values and then calls setCurrentAppVersion, which stores the latest version code and
 * calls updateUserAppVersion, which for guardians calls restartChildService. checkVersion compares
 * the stored latest code with the installed one to gate some tabs, and popup notices are shown
 * unless hidden for today.
 */
package com.brilalor.cloveservnew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.cloveservnew.dialog.AlertDlg;
import com.brilalor.cloveservnew.dialog.NoticeDlg;
import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.brilalor.cloveservnew.utils.GlobalFunction;
import com.kakao.KakaoLink;
import com.kakao.KakaoTalkLinkMessageBuilder;

import java.util.List;
import java.util.Map;

public class BaseActivity extends Activity {
	/**
	 * Log tag shared by every Log.e call in this class, including those inside the Connector
	 * callbacks.
	 */
	public String TAG = "CLoveService";
	ProgressDialog mLoadingDialog = null;
	/**
	 * Cached connector, filled lazily by getConnector; several methods read this field directly
	 * after calling getConnector, so they rely on that call having set it.
	 */
	public Connector m_oConnector = null;
	/**
	 * Comes from the "usertype" preference; any value below 3 puts the screen in child mode.
	 */
	public int mUserType;
	public boolean mIsChild;
	public int appVersionCode;
	public String appVersionName;
	/**
	 * While true, a "finish" broadcast closes this screen; a subclass can clear it to stay open
	 * when the others close.
	 */
	public boolean mIsFinishScreen = true;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Filling the connector first means every later server call in this class reuses the same
		// instance.
		m_oConnector = getConnector(this);
	
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		// The default of 1 means a device with no stored type is treated as a child, since 1 < 3.
		mUserType = pref.getInt("usertype", 1);
		if (mUserType < 3) {
			mIsChild = true;
		}
		else {
			mIsChild = false;
		}
		
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// This installed version code is what checkVersion compares against and what
		// updateUserAppVersion reports to the server.
		appVersionCode = pi.versionCode;
		
		if (!mIsChild) {
			// Only guardians check for a location request that the child has not answered.
			sendNoResMsg();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("finish");
		// Registered for every instance and unregistered unconditionally in onDestroy, so the two
		// calls must stay paired.
		registerReceiver(mFinishRecevier, intentFilter);
	}
	
	
	/**
	 * Builds one text message from the app name, several string resources and the store link, then
	 * sends it through KakaoLink; any exception is printed and swallowed, so a failed send shows
	 * nothing to the user.
	 */
	public void sendKakao() {
		try {
			KakaoLink kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
			KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
			String strMessage = "[" + getResources().getString(R.string.app_name) + "] \n" +
					getResources().getString(R.string.kakao_msg_1) + " \n \n " +
							getResources().getString(R.string.kakao_msg_2) + ": \n  https://play.google.com/store/apps/details?id=com.brilalor.cloveservnew \n \n " +
							getResources().getString(R.string.kakao_msg_3) + ": \n " + getResources().getString(R.string.kakao_msg_5);
			kakaoTalkLinkMessageBuilder.addText(strMessage);
			kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stays null until setTab runs loadGlobalMember; onResume and onDestroy use its nullness to
	 * tell whether the chat receiver is registered and the badge view exists.
	 */
	List<MemberData> mListGlobalMember = null;
	
	/**
	 * Registers the chat receiver before loading, so badge updates can arrive as soon as the
	 * member list is in place; the list is read once from the local database, which is closed
	 * right after.
	 */
	private void loadGlobalMember() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("chat");
		registerReceiver(mMsgRecevier, intentFilter);
		
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		this.mListGlobalMember = dbAdapter.getMemberList();
		dbAdapter.close();
	}
	
	/**
	 * The badge is refreshed only on screens where setTab has loaded the member list, because
	 * other screens have no badge view.
	 */
	public void onResume() {
	    super.onResume();
		if (this.mListGlobalMember != null) {
			showGlobalNoReadCnt();
		}
	}
	
	/**
	 * Sums the "noread" + idx counters of all members. For example, members with idx 3 and 7
	 * holding counts 2 and 0 give a badge of "2"; if every count is 0, the badge is hidden.
	 */
	private void showGlobalNoReadCnt() {
		int totalCnt = 0;
		
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		for (int i=0; i < mListGlobalMember.size(); i++) {
			MemberData data = mListGlobalMember.get(i);
			int cnt = pref.getInt("noread" + data.idx, 0);
			totalCnt += cnt;
		}
		
		if (totalCnt == 0) {
			findViewById(R.id.txtTopNoReadCnt).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.txtTopNoReadCnt).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtTopNoReadCnt)).setText(String.valueOf(totalCnt));
		}
	}
	
	/**
	 * Recomputes the badge each time a "chat" broadcast arrives.
	 */
	public BroadcastReceiver mMsgRecevier = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("chat")) {
				showGlobalNoReadCnt();
			}
		}
	};
	
	/**
	 * Only reacts while mIsFinishScreen is true; passing 0, 0 to overridePendingTransition closes
	 * the screen with no animation.
	 */
	public BroadcastReceiver mFinishRecevier = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("finish")) {
				if (mIsFinishScreen) {
					finish();
					overridePendingTransition(0, 0);
				}
			}
		}
	};
	
	/**
	 * Mirrors the registrations: the chat receiver is unregistered only when loadGlobalMember has
	 * run, and the finish receiver always is.
	 */
	@Override
	public void onDestroy() {
	    if (this.mListGlobalMember != null) {
	    	unregisterReceiver(mMsgRecevier);
	    }
	    unregisterReceiver(mFinishRecevier);
		super.onDestroy();
	}
	
	/**
	 * Restores the connector only on the first call; on later calls the context argument is
	 * ignored and the cached instance is returned.
	 */
	public Connector getConnector(Context m_Context) {
		if (m_oConnector == null) {
			m_oConnector = Connector.restoreConnector(m_Context);
		}
		return m_oConnector;
	}
	
	/**
	 * The type from 1 to 6 names the current tab, and that tab's button is disabled so it can't be
	 * reopened; any other value leaves every tab enabled. Loading members first is required
	 * because showGlobalNoReadCnt reads the list.
	 */
	public void setTab(int type) {
		loadGlobalMember();
		showGlobalNoReadCnt();

		// Children see the btn_tab3 image and lose tab 6; guardians get the btn_tab6 image on tab
		// 3, but tabs 2 and 3 are then hidden.
		if (mIsChild) {
			((ImageView) findViewById(R.id.btnTab3)).setImageResource(R.drawable.btn_tab3);
			findViewById(R.id.btnTab6).setVisibility(View.GONE);
		}
		else {
			((ImageView) findViewById(R.id.btnTab3)).setImageResource(R.drawable.btn_tab6);
			findViewById(R.id.btnTab2).setVisibility(View.GONE); // 보호자는 알림 탭 메뉴 숨김
			findViewById(R.id.btnTab3).setVisibility(View.GONE);
		}
		findViewById(R.id.btnTab1).setEnabled(true);
		findViewById(R.id.btnTab2).setEnabled(true);
		findViewById(R.id.btnTab3).setEnabled(true);
		findViewById(R.id.btnTab4).setEnabled(true);
		findViewById(R.id.btnTab5).setEnabled(true);
		findViewById(R.id.btnTab6).setEnabled(true);
		findViewById(R.id.btnTab1).setOnClickListener(tabOnClick);
		findViewById(R.id.btnTab2).setOnClickListener(tabOnClick);
		findViewById(R.id.btnTab3).setOnClickListener(tabOnClick);
		findViewById(R.id.btnTab4).setOnClickListener(tabOnClick);
		findViewById(R.id.btnTab5).setOnClickListener(tabOnClick);
		findViewById(R.id.btnTab6).setOnClickListener(tabOnClick);
		
		switch (type) {
   		case 1:
   			findViewById(R.id.btnTab1).setEnabled(false);
   			break;
   		case 2:
   			findViewById(R.id.btnTab2).setEnabled(false);
   			break;
   		case 3:
   			findViewById(R.id.btnTab3).setEnabled(false);
   			break;
   		case 4:
   			findViewById(R.id.btnTab4).setEnabled(false);
   			break;
   		case 5:
   			findViewById(R.id.btnTab5).setEnabled(false);
   			break;
   		case 6:
   			findViewById(R.id.btnTab6).setEnabled(false);
   			break;
   		}
	}
	
	/**
	 * Routes each tab by mode. Most branches start the next screen without animation and then
	 * finish this one, but the chat tab leaves this screen on the back stack so the user returns
	 * to it.
	 */
	View.OnClickListener tabOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			
			if (mIsChild) {
				if (v.getId() == R.id.btnTab1) {
					Intent intent = new Intent(BaseActivity.this, Home1Activity.class);
		    		startActivity(intent);
		    		overridePendingTransition(0, 0);
		    		finish();
				}
				else if (v.getId() == R.id.btnTab2) {
					Intent intent = new Intent(BaseActivity.this, BellActivity.class);
		    		startActivity(intent);
		    		overridePendingTransition(0, 0);
		    		finish();
				}
				else if (v.getId() == R.id.btnTab3) {
					Intent intent = new Intent(BaseActivity.this, Map1Activity.class);
		    		startActivity(intent);
		    		overridePendingTransition(0, 0);
		    		finish();
				}
				else if (v.getId() == R.id.btnTab4) {
					Intent intent = new Intent(BaseActivity.this, ChatActivity.class);
		    		startActivity(intent);
		    		overridePendingTransition(0, 0);
				}
				else if (v.getId() == R.id.btnTab5) {
					// The child's settings screen opens only if the installed version is current;
					// otherwise checkVersion shows its dialog and this screen stays.
					if (checkVersion()) {
						Intent intent = new Intent(BaseActivity.this, Setting1Activity.class);
			    		startActivity(intent);
			    		overridePendingTransition(0, 0);
			    		finish();
					}
		    	}
			}
			else {
				if (v.getId() == R.id.btnTab1) {
					Intent intent = new Intent(BaseActivity.this, PositionMapActivity.class);
		    		startActivity(intent);
		    		overridePendingTransition(0, 0);
		    		finish();
				}
				else if (v.getId() == R.id.btnTab2) { // 알림관리
					Intent intent = new Intent(BaseActivity.this, BellActivity.class);
		    		startActivity(intent);
		    		overridePendingTransition(0, 0);
		    		finish();
		    	}
				else if (v.getId() == R.id.btnTab3) {
					// For guardians, tab 3 only shows a toast and navigates nowhere.
					Toast.makeText(BaseActivity.this, R.string.is_not_on_service, Toast.LENGTH_LONG).show();
		    	}
				else if (v.getId() == R.id.btnTab4) {
					// Before opening chat, the guardian's "goMapActivity" flag is reset to 0; the
					// transition override below runs even when the version check fails.
					if (checkVersion()) {
						editor.putInt("goMapActivity", 0);
						editor.commit();
						Intent intent = new Intent(BaseActivity.this, ChatActivity.class);
			    		startActivity(intent);
					}
		    		overridePendingTransition(0, 0);
		    	}
				else if (v.getId() == R.id.btnTab5) {
					Intent intent = new Intent(BaseActivity.this, Setting2Activity.class);
		    		startActivity(intent);
		    		overridePendingTransition(0, 0);
		    		finish();
		    	}
				else if (v.getId() == R.id.btnTab6) {
		    		// Marks tab 6 as current, then sends the invite while staying on this screen.
		    		setTab(6);
					sendKakao();
		    	}
			}
		}
	};
	
	/**
	 * Sends the user idx; the reply is expected to be a map whose "currentAppVersionCode" holds a
	 * numeric string, which is stored and then chained into updateUserAppVersion. It returns true
	 * at once, before any reply.
	 */
	public boolean setCurrentAppVersion() {
		Connector oConnector = getConnector(this);
    	Log.e(TAG, "ansim.setCurrentAppVersion");
    	Object[] aParams = { oConnector.getUserIdx() };

        Connector.Callback oCallBack = new Connector.Callback() {
        	@SuppressWarnings("unchecked")
			public void callFinished(Object result) {
        		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
        		SharedPreferences.Editor editor = pref.edit();
        		
        		editor.putInt("currentAppVersionCode", Integer.parseInt((String) ((Map<String, Object>)result).get("currentAppVersionCode")));
				editor.commit();
				Log.e(TAG, "success.setCurrentAppVersion");
				
				updateUserAppVersion();
        	}
        };

        oConnector.execAsyncMethod("ansim.setCurrentAppVersion", aParams, oCallBack, this, false);
		return true;
	}
	
	/**
	 * Reports the installed code with the user idx; once the server answers, guardians go on to
	 * restartChildService.
	 */
	public void updateUserAppVersion() {
		Connector oConnector = getConnector(this);
    	Log.e(TAG, "ansim.updateUserAppVersion");
    	Object[] aParams = { oConnector.getUserIdx(), appVersionCode };

        Connector.Callback oCallBack = new Connector.Callback() {
        	public void callFinished(Object result) {
				Log.e(TAG, "success.updateUserAppVersion");
				if (!mIsChild) {
					restartChildService();
				}
        	}
        };
        oConnector.execAsyncMethod("ansim.updateUserAppVersion", aParams, oCallBack, this, false);
	}
	
	/**
	 * On a reply, shows a confirmation dialog whose dismiss listener does nothing further.
	 */
	public void updateChildInit() {
		Connector oConnector = getConnector(this);
    	Log.e(TAG, "ansim.updateChildInit");
    	Object[] aParams = { oConnector.getUserIdx() };

        Connector.Callback oCallBack = new Connector.Callback() {
        	public void callFinished(Object result) {
				Log.e(TAG, "success.updateChildInit");
				
				AlertDlg dlg = new AlertDlg(BaseActivity.this, getResources().getString(R.string.child_init_succeed));
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(final DialogInterface dialog) {
					}
				});
				dlg.show();
        	}
        };
        oConnector.execAsyncMethod("ansim.updateChildInit", aParams, oCallBack, this, false);
	}
	
	/**
	 * Returns true when the installed code is at least the stored latest code; the default of 0
	 * passes when nothing has been fetched. For example, installed 12 against stored 14 shows the
	 * dialog and returns false, and dismissing the dialog opens the store page. The return value
	 * does not wait for the dialog.
	 */
	public boolean checkVersion()
	{
		boolean boValue = false;
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		int currentVersionCode = pref.getInt("currentAppVersionCode", 0);
		if (appVersionCode < currentVersionCode) {
			AlertDlg dlg = new AlertDlg(this, getResources().getString(R.string.confirm_current_app_version));
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(final DialogInterface dialog) {
					Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brilalor.cloveservnew"));
			    	startActivity(i);
				}
			});
			dlg.show();
		}
		else {
			boValue = true;
		}
		return boValue;
	}
	
	/**
	 * The reply map holds "result" and "useritems", a comma-separated list of entries.
	 */
	public void getItemEndDate() {
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.getItemEndDate");
		Object[] aParams = { m_oConnector.getUserIdx() };
		
		Connector.Callback oCallBack = new Connector.Callback() {
			@SuppressWarnings("unchecked")
			public void callFinished(Object result) {
				SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", 0);
				SharedPreferences.Editor editor = pref.edit();
				
				Map<String, Object> map = ((Map<String, Object>)result);
				String res = (String)map.get("result");
				String[] userItemsArray = ((String)map.get("useritems")).split(",");
				
				try {
					// Only a result of "0" stores the items and continues the version chain.
					if (res.equals("0")) {
						Log.e(TAG, "success.getItemEndDate");
						
						// each entry is "key#value"
						for(int i=0; i < userItemsArray.length; i++) {
							String[] userItemsArray1 = userItemsArray[i].split("#");
							
							editor.putString(userItemsArray1[0], userItemsArray1[1]);
							editor.commit();
						}
						setCurrentAppVersion();
					}
				} catch (Exception e) {
					Log.e(TAG,"fail.getItemEndDate");
				}
			}
		};
		oConnector.execAsyncMethod("ansim.getItemEndDate", aParams, oCallBack, this, false);
	}
	
	/**
	 * Expects a string code: "0" logs success, "1" shows the invalid-token dialog, and "2" shows
	 * the not-logged-in dialog; any other code is ignored.
	 */
	public void restartChildService() {
		Connector oConnector = getConnector(this);
    	Log.e(TAG, "ansim.restartChildService");
    	Object[] aParams = {
    			m_oConnector.getUserIdx()
    			};
    	Connector.Callback oCallBack = new Connector.Callback() {
    		public void callFinished(Object result) {
    			String res = (String)result;
    			try {
    				if (res.equals("0")) {
    					Log.e(TAG, "success.restartChildService");
    				}
    				else if (res.equals("1")) {
    					AlertDlg dlg = new AlertDlg(BaseActivity.this, getResources().getString(R.string.invalid_token_information));
    					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
    						public void onDismiss(final DialogInterface dialog) {
    						}
    					});
    					dlg.show();
    				}
    				else if (res.equals("2")) {
    					AlertDlg dlg = new AlertDlg(BaseActivity.this, getResources().getString(R.string.child_did_not_login));
    					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
    						public void onDismiss(final DialogInterface dialog) {
    						}
    					});
    					dlg.show();
    				}
        	 	} catch (Exception e) {
        	 		Log.e(TAG,"fail.restartChildService");
        	 	}
    		}
    	};
    	oConnector.execAsyncMethod("ansim.restartChildService", aParams, oCallBack, this, false);
	}
	
	/**
	 * Times are in seconds. If a request was made at 1000 and the time is now 1130, then 1000 +
	 * 120 < 1130, so the report is sent; at 1100 nothing happens.
	 */
	public void sendNoResMsg() {
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		// a location request is pending and older than 120 seconds
		if (pref.getInt("requestingLocationYn", 0) == 1) {
			if (pref.getLong("lastRequestLocationTime", 0) + 120 < System.currentTimeMillis() / 1000) {
				Connector oConnector = getConnector(this);
		    	Log.e(TAG, "ansim.sendNoResMsg");
		    	Object[] aParams = { m_oConnector.getUserIdx() };
		    	
		    	Connector.Callback oCallBack = new Connector.Callback() {
		    		public void callFinished(Object result) {
		    			try {
		    				String strRes = (String)result;
		    				if (strRes.equals("0")) {
		    					Log.e(TAG, "success.sendNoResMsg");
		    					return;
		    				}
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    	 		Log.e(TAG,"fail.sendNoResMsg");
		    		}
		    	};
		    	oConnector.execAsyncMethod("ansim.sendNoResMsg", aParams, oCallBack, this, false);
		    	
		    	// The pending flag is cleared and the time reset right after sending, without
		    	// waiting for the reply, so each pending request is reported once.
		    	editor.putInt("requestingLocationYn", 0);
		    	editor.putLong("lastRequestLocationTime", System.currentTimeMillis() / 1000);
		    	editor.commit();
			}
		}
	}
	
	/**
	 * Shows one notice. When it is dismissed, closeType selects the follow-up: 1 opens the
	 * notice's url, 2 hides this popup for today, and 0 does nothing. It always returns false.
	 */
	public boolean viewNotice(int popupIdx, String content, String imgUrl, int strLoc, String url) {
		NoticeDlg dlg = new NoticeDlg(this, content, imgUrl, strLoc, url, popupIdx);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface dialog) {
				SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				
				NoticeDlg _dlg = (NoticeDlg)dialog;
	            String today = GlobalFunction.getToday();
	            
				if (_dlg.closeType != 0) {
					if (_dlg.closeType == 1) {
						Intent it = new Intent(Intent.ACTION_VIEW);
						Uri u = Uri.parse(_dlg.mUrl);
						it.setData(u);
						startActivity(it);
					}
					else if (_dlg.closeType == 2) {
						// hide this popup for the rest of the day
						editor.putInt("viewPopup-" + _dlg.mPopupIdx + "-" + today, 0);
						editor.commit();
					}
				}
			}
		});
		dlg.show();
		return false;
	}
	
	/**
	 * Sends the user idx and the locale string; the reply is expected to be an array of maps whose
	 * number fields are numeric strings. It returns true before the reply arrives.
	 */
	public boolean getPopupNotice() {
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.getPopupNotice");
		Object[] aParams = { oConnector.getUserIdx(), getResources().getString(R.string.locale)};
		oConnector.execAsyncMethod("ansim.getPopupNotice", aParams, new Connector.Callback() {
			@SuppressWarnings("unchecked")
			public void callFinished(Object result) {
				Log.e(TAG, "success.getPopupNotice");
				
				try {
					Object[] arrayData = (Object[])result;
					SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		            String today = GlobalFunction.getToday();

					// The whole loop runs inside one try, so the first item that fails to parse
					// stops every popup after it.
					for(int i=0; i < arrayData.length; i++) {
						Map<String, Object> mapItem = (Map<String, Object>) arrayData[i];
	
						int popupIdx = Integer.parseInt((String) mapItem.get("popupIdx"));
						String content = (String) mapItem.get("content");
						String imgUrl = (String) mapItem.get("imgUrl");
						int strLoc = Integer.parseInt((String) mapItem.get("txtLoc"));
						String url = (String) mapItem.get("url");
						
						// A missing key defaults to 1, meaning show; only a dismissal with
						// closeType 2 writes 0 for today.
						if(pref.getInt("viewPopup-" + popupIdx + "-" + today, 1) == 1) {
							viewNotice(popupIdx, content, imgUrl, strLoc, url);
						}
	        		}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, this, false);
		return true;
	}
	
	/**
	 * On SDK levels above 9, permits all operations in the calling thread's StrictMode policy, so
	 * disk or network work on that thread is not flagged.
	 */
	public void initStrictMode() {
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
}
