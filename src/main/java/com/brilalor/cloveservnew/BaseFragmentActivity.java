package com.brilalor.cloveservnew;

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
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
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

/**
 * Base activity for the tab screens. It registers a "finish" receiver on creation, shares one
 * cached Connector, and drives the bottom tab bar through setTab.
 */
public class BaseFragmentActivity extends FragmentActivity {
	public int appVersionCode;
	public String appVersionName;
 
	public GoogleMap mGoogleMap;
	
	/**
	 * When false, this screen ignores the "finish" broadcast and stays open.
	 */
	public boolean mIsFinishScreen = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        appVersionCode = pi.versionCode;
        
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("finish");
		// Any component that broadcasts the "finish" action closes every open screen built on this
		// class, unless that screen cleared mIsFinishScreen.
		registerReceiver(mFinishRecevier, intentFilter);
	}
	
	public void sendKakao() {
		 
        try {
            final KakaoLink kakaoLink = KakaoLink.getKakaoLink(this.getApplicationContext());
            final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder =
                    kakaoLink.createKakaoTalkLinkMessageBuilder();
            
            String strMessage = 
            		"[" + getResources().getString(R.string.app_name) + "] \n" +
            		getResources().getString(R.string.kakao_msg_1) + " \n \n " +
            		getResources().getString(R.string.kakao_msg_2) + ": \n " +
            		" https://play.google.com/store/apps/details?id=com.brilalor.cloveservnew \n \n " +
            		getResources().getString(R.string.kakao_msg_3) + ": \n " +
            		getResources().getString(R.string.kakao_msg_5);
            
            kakaoTalkLinkMessageBuilder.addText(strMessage);
            
          kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), this);
          
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		 
	}
	
	public void sendNoResMsg() {
		SharedPreferences sf = getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sf.edit();
		// Both values are in seconds. The message goes out only while requestingLocationYn is 1
		// and more than 120 seconds have passed since the stored time. For example, a request
		// stored at 1000 qualifies only once now is past 1120.
		if(sf.getInt("requestingLocationYn", 0) == 1 && sf.getLong("lastRequestLocationTime", 0) + 120 < System.currentTimeMillis() / 1000) {
			Connector oConnector = getConnector(this);
			Log.e(TAG, "ansim.sendNoResMsg");
			Object[] aParams =
			{
					  		oConnector.getUserIdx()
			};

			Connector.Callback callback = new Connector.Callback() {
	         
				@Override
				public void callFinished(Object result)
				{
					try
					{
						// The server signals success with the string "0". Any other reply, or a
						// reply that is not a String, falls through to the failure log.
						String strRes = (String)result;
						if(strRes.equals("0")) {
							Log.e(TAG, "success.sendNoResMsg");
							return;
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					Log.e(TAG, "fail.sendNoResMsg");
				}
			};
			oConnector.execAsyncMethod("ansim.sendNoResMsg", aParams, callback, this, false);
			// The flag is cleared and the timestamp reset as soon as the call is issued, not in
			// the callback. A second call therefore does not resend, even if the server reply
			// fails.
			editor.putInt("requestingLocationYn", 0);
			editor.putLong("lastRequestLocationTime", System.currentTimeMillis() / 1000);
			editor.commit();
		}
	}
	

	public BroadcastReceiver mMsgRecevier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("chat")) {
				showGlobalNoReadCnt();
				
			}
		}
	};
	
	public BroadcastReceiver mFinishRecevier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("finish")) {
				if(mIsFinishScreen) {
					finish();
					// Zero resource ids close the screen with no transition animation.
					overridePendingTransition(0, 0);
				}
				
			}
		}
	};
	
	List<MemberData> mListGlobalMember = null;
	/**
	 * Sums the per-member unread counts stored under "noread" plus the member idx, and shows the
	 * total in the top badge. The badge is hidden when the total is 0. This expects
	 * mListGlobalMember to be filled by loadGlobalMember first.
	 */
	public void showGlobalNoReadCnt() {

		int totalCnt = 0;
		SharedPreferences sf = getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
		for(int i=0; i<mListGlobalMember.size(); i++) {
			MemberData data = mListGlobalMember.get(i);
			int cnt = sf.getInt("noread"+data.idx, 0);
			totalCnt += cnt;
		}

		if(totalCnt == 0) {
			findViewById(R.id.txtTopNoReadCnt).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.txtTopNoReadCnt).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtTopNoReadCnt)).setText(String.valueOf(totalCnt));
		}
    }
	
	/**
	 * Registers the "chat" receiver so the badge refreshes on new messages, then reads the member
	 * list from the local database.
	 */
	private void loadGlobalMember() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("chat");
		registerReceiver(mMsgRecevier, intentFilter);

		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		mListGlobalMember = dbAdapter.getMemberList();
		dbAdapter.close();
	}
	
	/**
	 * Every tab is enabled and wired to tabOnClick. The tab matching type (1 to 6) is then
	 * disabled to mark the current screen; any other value leaves all tabs enabled. Tabs 2 and 3
	 * are hidden whatever type is.
	 */
	public void setTab(int type) {
		// The member list has to be loaded before the unread counts can be summed.
		loadGlobalMember();
		showGlobalNoReadCnt();
		((ImageView)findViewById(R.id.btnTab3)).setImageResource(R.drawable.btn_tab6);
		findViewById(R.id.btnTab3).setVisibility(View.GONE);
		findViewById(R.id.btnTab2).setVisibility(View.GONE);
		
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
		
		switch(type) {
		case 1: findViewById(R.id.btnTab1).setEnabled(false); break;
		case 2: findViewById(R.id.btnTab2).setEnabled(false); break;
		case 3: findViewById(R.id.btnTab3).setEnabled(false); break;
		case 4: findViewById(R.id.btnTab4).setEnabled(false); break;
		case 5: findViewById(R.id.btnTab5).setEnabled(false); break;
		case 6: findViewById(R.id.btnTab6).setEnabled(false); break;
		}
	}
	
	
	/**
	 * Returns true when this build is at least the version stored under "currentAppVersionCode".
	 * With nothing stored the default is 0, so the check passes. Otherwise it shows an alert that
	 * opens the store page on dismissal, and returns false.
	 */
	public boolean checkVersion() {
		boolean ret = false;
		SharedPreferences sf = getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
		if(appVersionCode < sf.getInt("currentAppVersionCode", 0)) {
			AlertDlg dlg = new AlertDlg(this, getResources().getString(R.string.confirm_current_app_version));
			
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{

	            @Override
	            public void onDismiss(DialogInterface dialog)    {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brilalor.cloveservnew"));
					startActivity(i);
	            }
			});
			dlg.show();
			
			ret = false;
		}
		else {
			ret = true;
		}
		return ret;
	}
	
	View.OnClickListener tabOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences sf = getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sf.edit();
			// Tabs 1, 2 and 5 replace this screen: they start the target and finish with no
			// animation. Tab 4 opens chat on top without finishing. Tab 6 marks itself selected
			// and shares through KakaoTalk. Tab 3 has no branch.
			if(v.getId() == R.id.btnTab1) {
				Intent it = new Intent(BaseFragmentActivity.this, PositionMapActivity.class);
				startActivity(it);
				overridePendingTransition(0, 0);
				finish();
			}
			else if(v.getId() == R.id.btnTab2) {
				Intent it = new Intent(BaseFragmentActivity.this, BellActivity.class);
				startActivity(it);
				overridePendingTransition(0, 0);
				finish();
			}
			else if(v.getId() == R.id.btnTab4) {
				// Chat opens only when the version check passes; otherwise the update alert is
				// shown instead.
				if(checkVersion()) {
					editor.putInt("goMapActivity", 0); editor.commit();
					Intent it = new Intent(BaseFragmentActivity.this, ChatActivity.class);
					startActivity(it);
				}
				overridePendingTransition(0, 0);
			}
			else if(v.getId() == R.id.btnTab5) {
				Intent it = new Intent(BaseFragmentActivity.this, Setting2Activity.class);
				startActivity(it);
				overridePendingTransition(0, 0);
				finish();
			}
			else if(v.getId() == R.id.btnTab6) {
				setTab(6);
				sendKakao();
			}
		}
	};
	

	/**
	 * Requests popup notices for this user and locale. The reply is handled in the callback, so
	 * the returned true never reflects the server result.
	 */
	public boolean getPopupNotice()
	{
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.getPopupNotice");
		Object[] aParams =
		{
				  		oConnector.getUserIdx(),
				  		getResources().getString(R.string.locale)
		};

		Connector.Callback callback = new Connector.Callback() {

			@Override
			public void callFinished(Object result)
			{
				Log.e(TAG, "success.getPopupNotice");
				try
				{
					// Expects an array of maps whose "popupIdx" and "txtLoc" are numeric strings.
					// A malformed entry throws and skips all remaining entries.
					Object[] arrayData = (Object[])result;

					SharedPreferences sf = getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
					String today = GlobalFunction.getToday();
					for (int i = 0; i < arrayData.length; i++)
					{
						Map<String, Object> mapItem = (Map<String, Object>)arrayData[i];

						int popupIdx = Integer.parseInt((String)mapItem.get("popupIdx"));
						String content = (String)mapItem.get("content");
						String imgUrl = (String)mapItem.get("imgUrl");
						int strLoc = Integer.parseInt((String)mapItem.get("txtLoc"));
						String url = (String)mapItem.get("url");
						
						// show unless the popup was turned off for today
						if(sf.getInt("viewPopup-"+popupIdx + "-" + today, 1) == 1) {
							// The key includes today's date string, so a popup hidden today shows
							// again on a later date. Popup 7, for instance, reads "viewPopup-7-"
							// followed by that string.
							viewNotice(popupIdx, content, imgUrl, strLoc, url);
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		oConnector.execAsyncMethod("ansim.getPopupNotice", aParams, callback, this, false);

		return true;
	}
	
	
	/**
	 * Shows one notice and acts on how it was closed. Always returns false.
	 */
	public boolean viewNotice(int popupIdx, String content, String imgUrl, int strLoc, String url) {
		NoticeDlg dlg = new NoticeDlg(this, content, imgUrl, strLoc, url, popupIdx);
		
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	SharedPreferences sf = getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sf.edit();
            	NoticeDlg _dlg = (NoticeDlg)dialog;
            	String today = GlobalFunction.getToday();
            	// 0: closed, 1: open the url, 2: do not show again today
            	if(_dlg.closeType == 0) {
            		
            	}
            	else if(_dlg.closeType == 1) {
            		Intent it = new Intent(Intent.ACTION_VIEW);
     				Uri u = Uri.parse(_dlg.mUrl);
     				it.setData(u);
     				startActivity(it);     				
            	}
            	else if(_dlg.closeType == 2) {
            		// Must build exactly the key getPopupNotice reads; otherwise "do not show
            		// again today" has no effect.
            		editor.putInt("viewPopup-"+_dlg.mPopupIdx + "-" + today, 0); 
    				editor.commit();
            	}
            }
        });
		
		dlg.show();
		return false;
	}
	
	
	public Connector m_oConnector = null;
	public String TAG = "CLoveService";

	/**
	 * Returns the connector, restoring it on first use.
	 * @return Connector object
	 */
	public Connector getConnector(Context m_Context)
	{
		// Once cached, later calls return the same instance and ignore the context argument.
		if(m_oConnector == null)
			m_oConnector = Connector.restoreConnector(m_Context);
		
		return m_oConnector;
	}
	
	public void restartChildService() {
		
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.restartChildService");
		Object[] aParams =
		{
				  		oConnector.getUserIdx()
		};

		Connector.Callback callback = new Connector.Callback() {
         
			@Override
			public void callFinished(Object result)
			{
				// Reply codes: "0" means success, "1" shows the invalid-token alert, "2" shows the
				// child-not-logged-in alert. Any other value is ignored.
				String res = (String)result;
				try
				{
					if(res.equals("0")) {
						Log.e(TAG, "success.restartChildService");
					}
					else if(res.equals("1")) {
						AlertDlg dlg = new AlertDlg(BaseFragmentActivity.this, getResources().getString(R.string.invalid_token_information));
						
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
				            @Override
				            public void onDismiss(DialogInterface dialog)	{
				            	
				            }
						});
						dlg.show();
					}
					else if(res.equals("2")) {
						AlertDlg dlg = new AlertDlg(BaseFragmentActivity.this, getResources().getString(R.string.child_did_not_login));
						
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
				            @Override
				            public void onDismiss(DialogInterface dialog)	{
				            	
				            }
						});
						dlg.show();
					}
					
				}catch(Exception e)
				{
					Log.e(TAG, "fail.restartChildService");
				}
			}
		};
		oConnector.execAsyncMethod("ansim.restartChildService", aParams, callback, this, false);
	}
	
	public void initStrictMode() {
		// Lifts all StrictMode thread checks for the calling thread, such as network access on the
		// main thread. Skipped at API level 9 and below.
		if(Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	              .permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	
}
