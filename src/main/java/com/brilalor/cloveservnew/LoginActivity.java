/*
 * Drives the login screen: it fills the form from saved preferences and the device phone number,
 * then posts the login to the server through the shared connector and walks a chain of
 * asynchronous calls. A successful `ansim.login` saves the account settings. Child accounts then
 * need the network location provider before the push registration id is sent. After that the
 * parent or children and then siblings are fetched and merged into the local member table.
 * `enterMain` runs last: it deletes members the server no longer returned and opens the home or
 * map screen. The `etc` marks set during the merge and the shared `mListMember` tie the steps
 * together, so they must run in this order.
 */
package com.brilalor.cloveservnew;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.cloveservnew.dialog.ConfirmDlg1;
import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.brilalor.cloveservnew.utils.GlobalConstant;
import com.kakao.KakaoLink;
import com.kakao.KakaoTalkLinkMessageBuilder;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity {

	/**
	 * Set only in `checkNetworkLocation`, which runs just for child accounts.
	 */
	private LocationManager mLocationMgr;
	EditText mEditId;
	EditText mEditPass;
	EditText mEditHp;
	String mId;
	String mPasswd;
	String mHp;
	/**
	 * Device line number with "+82" rewritten as a leading "0", or empty when the number is
	 * missing or contains neither "010" nor "+82"; sent to the server for auto-fill and in the
	 * join link.
	 */
	String mPhoneNumber;
	/**
	 * Name of the last device account whose name matches the email pattern; stays null when none
	 * match, and string concatenation then puts "null" into the join link.
	 */
	String mDeviceEmail;
	/**
	 * Sender id placed in the push registration intent built by `doGCMRegister`.
	 */
	private static String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mEditId = (EditText)findViewById(R.id.editId);
		mEditPass = (EditText)findViewById(R.id.editPasswd);
		mEditHp = (EditText)findViewById(R.id.editHp);
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // `getLine1Number` may return null or an empty string, and the checks below treat both as
        // "no number".
        mPhoneNumber=mgr.getLine1Number();
        if(mPhoneNumber!=null&&mPhoneNumber!="null"&&!mPhoneNumber.equals(""))
        {
       	 	if(mPhoneNumber.indexOf("010")>-1||mPhoneNumber.indexOf("+82")>-1)
        	{
       	 		// For example "+821012345678" becomes "01012345678". A number that already
       	 		// contains "010" is kept as it is.
       	 		mPhoneNumber=mPhoneNumber.replace("+82", "0");
       	 		mEditHp.setText(""+ pref.getString("hp", ""));
        	}
        	else
        	{
        		mEditHp.setText(""+ pref.getString("hp", ""));
            	mPhoneNumber = "";
        	}
        }
        else
        {
       	 	mEditHp.setText(""+ pref.getString("hp", ""));
        	mPhoneNumber = "";
        }
        // Id and password come from the values saved by the last successful login; the hp field
        // above is filled the same way in every branch.
        mEditId.setText(""+ pref.getString("id", ""));
        mEditPass.setText(""+ pref.getString("password", ""));
	   	  
	   	  TextView tv = (TextView)findViewById(R.id.textViewFindIdPw);
	   	  // The link carries the locale string resource, so the page opened matches the app
	   	  // language; `LinkMovementMethod` makes the anchor tappable.
	   	  tv.setText( Html.fromHtml( "<a href=\"http://service.example/mobile/findpwd.php?locale=" + getResources().getString(R.string.locale) + "\">" + 
	   			   				     getResources().getString(R.string.login_find_pw) + "</a> " ) );
	   	  tv.setMovementMethod( LinkMovementMethod.getInstance() );
   	  
	   	  TextView tv1 = (TextView)findViewById(R.id.textViewHelp);
	   	  tv1.setText( Html.fromHtml( "<a href=\"http://service.example/mobile/help.php?locale=" + getResources().getString(R.string.locale) + "\">" + 
            						  getResources().getString(R.string.login_help) + "</a> " ) );
	   	  tv1.setMovementMethod( LinkMovementMethod.getInstance() );
	   	  
	   	  Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
	   	  AccountManager am = AccountManager.get(getApplicationContext());
	   	  Account[] accounts = am.getAccounts();
	   	  // Later matches overwrite earlier ones, so the last email-shaped account wins.
	   	  for (Account account : accounts) {
	   		  if (emailPattern.matcher(account.name).matches()) {
	   			  mDeviceEmail = account.name;
	   		  }
	   	  }
	   	  			
	   	  findViewById(R.id.btnKakaotalkLogin).setOnClickListener(new View.OnClickListener() {
	   		  // 카카오톡 버튼을 눌렀을 때 호출되는 메소드
	   		  @Override
	   		  public void onClick(View v) {
	   			  // 카카오톡 링크를 생성하는 클래스
	   			  try{ 
	   				  // Builds a plain text invitation from string resources and sends it through
	   				  // the Kakao link library; any failure is only printed and the screen stays
	   				  // as it is.
	   				  KakaoLink kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());	 
	   				  // 카카오톡 메시지를 만드는 클래스
	   				  KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();	 
	   				  
	   				  String strMessage = "[" + getResources().getString(R.string.app_name) + "] \n"
	   						  				+ getResources().getString(R.string.kakao_msg_1) + " \n \n "
	   				  						+ getResources().getString(R.string.kakao_msg_2) + ": \n "
	   				  						+ " https://play.google.com/store/apps/details?id=com.brilalor.cloveservnew \n \n "
	   				  						+ getResources().getString(R.string.kakao_msg_3) + ": \n "
	   				  	   					+ getResources().getString(R.string.kakao_msg_5);
	   				  
	   				  kakaoTalkLinkMessageBuilder.addText(strMessage);
	   			      kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), LoginActivity.this.getApplicationContext());	
	   			  }catch (Exception e) {
	   				  e.printStackTrace();
	   			  }
	   		  } 
	   	  });    
	   	  findViewById(R.id.btnJoin).setOnClickListener(new View.OnClickListener() {
	  			    public void onClick(View v) {                
	  			    	Intent it = new Intent("android.intent.action.VIEW");
	  			        // Opens the sign-up page in a browser, passing the normalized phone
	  			        // number, device email, locale and the app version code, so the page can
	  			        // pre-fill its form.
	  			        Uri u = Uri.parse("http://service.example/mobile/agree.php?pn=" + mPhoneNumber + "&em=" + mDeviceEmail + "&locale=" + getResources().getString(R.string.locale) + "&appver=" + appVersionCode);
	  			        it.setData(u);
	  			        startActivity(it);
	  			    }
	   	  });
	   	  
	   	  findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
		   	        public void onClick(View v) {
		   	        	login();
		   	        }
	   	  });
  			    	 
   	      // A stored flag of 1 triggers a single automatic login with the restored fields. The
   	      // flag is reset and committed first, so the next launch does not log in again.
   	      if (pref.getInt("isDeletedCache", 0) == 1) {
   	    	SharedPreferences.Editor spe = pref.edit();
	    	spe.putInt("isDeletedCache", 0);
	    	spe.commit(); 
	    	  login();
	      }
	      
	      // A useridx of 0 means no login has been saved yet, so the server is asked to pre-fill
	      // the form; posting it through the handler runs the request after `onCreate` finishes.
	      if(pref.getInt("useridx", 0)==0)
	       {
	       	 	mhandler.sendEmptyMessage(0);
	       }
	      
	      // Runs on every launch, whether or not a login is started above.
	      doGCMRegister();
	}
	
	/**
	 * Asks the platform push service for a registration id. The `PendingIntent` identifies this
	 * app and the extra "sender" carries `PROJECT_ID`; the id that results is later read back
	 * through `m_oConnector.getGCMRegId()`.
	 */
	public void doGCMRegister()
	{
		  Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");    
		  registrationIntent.putExtra("app",PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)); 
		  registrationIntent.putExtra("sender", PROJECT_ID);                       
		  startService(registrationIntent);	
	}
	
	/**
	 * Created on the UI thread during construction, so the messages it handles run on the main
	 * looper; only what 0 is acted on.
	 */
	private Handler mhandler=new Handler(){

	public void handleMessage(Message msg)
	{
		if(msg.what==0)
		{
			autoInputForNewClove();
		}
	}
		
	};
	
	/**
	 * Sends the device number to `ansim.autoInputForNewClove`. When the reply has a "result", the
	 * id, password and mobile fields are filled from it, and the old app version it reports
	 * decides whether the removal dialog appears.
	 */
	public void autoInputForNewClove()
	{
		Log.d(TAG, "starting ansim.autoInputForNewClove");
		Log.e("phone", String.valueOf(mPhoneNumber));
			
    	Object[] aParams = {mPhoneNumber};
    	
    	m_oConnector.execAsyncMethod("ansim.autoInputForNewClove", aParams, new Connector.Callback() {
    		 public void callFinished(Object result) {
        		Map<String, Object> map = (Map<String, Object>)result;

        		String res = (String) map.get("result");
        		if (res != null ) {
        			try {
        				String userid = (String) map.get("userid");
        				String passwd = (String) map.get("passwd");
        				String mobile = (String) map.get("mobile");
        				String appver = (String) map.get("appver");
        				
        				mEditId.setText(userid);
        				mEditPass.setText(passwd);
        				mEditHp.setText(mobile);
        				// A non-empty server mobile number locks the hp field against keyboard
        				// input, so the value checked in `login` stays the one the server
        				// returned.
        				if(!mobile.equals(""))
        					mEditHp.setKeyListener(null);
        				
        				// A non-numeric `appver` makes `parseInt` throw; the catch above only
        				// prints it.
        				selectWhichClove(appver);
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
    		 }
    	}, this, false);
	}
	
	/**
	 * Only versions below 80 show the dialog. After the user confirms, 71–79 requests removal of
	 * the "com.brilalor.cloveserv" package and below 70 requests removal of
	 * "com.brilalor.cloveservice". For example 75 removes the first, 65 the second, and exactly 70
	 * shows the dialog but does nothing.
	 */
	private void selectWhichClove(final String appver)
	{
		final int appVersion = Integer.parseInt(appver);
		if(appVersion<80){
	    	ConfirmDlg1 dlgDelClove = new ConfirmDlg1(this, getResources().getString(R.string.delete_old_clove));
	    	dlgDelClove.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    		@Override
	    		public void onDismiss(DialogInterface dialog) {
	    			ConfirmDlg1 _dlgDelClove = (ConfirmDlg1)dialog;
	    			if(_dlgDelClove.mIsDirty == true){
	    				if(appVersion>70 && appVersion<80){
			    	  	 	Intent it = new Intent("android.intent.action.DELETE");
			    	  	 	it.setData(Uri.parse("package:com.brilalor.cloveserv"));
			    	  	 	startActivity(it);
		    			}else if(appVersion<70){
		    				Intent it = new Intent("android.intent.action.DELETE");
			    	  	 	it.setData(Uri.parse("package:com.brilalor.cloveservice"));
			    	  	 	startActivity(it);
		    			}
	    			}
	    		}
	    	});
	    	dlgDelClove.show();
		}
	}
	
	/**
	 * Without the network location provider the saved password is cleared, the user is offered the
	 * location settings screen, and the login chain stops there. With the provider on, the chain
	 * goes on to register the push id.
	 */
	private void checkNetworkLocation() {
		mLocationMgr = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
	    SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
	    SharedPreferences.Editor spe = pref.edit();
	    if (!mLocationMgr.isProviderEnabled (LocationManager.NETWORK_PROVIDER)) {
	    	spe.putString("password", "");
	    	spe.commit(); 
	    	
	    	ConfirmDlg1 dlgGps = new ConfirmDlg1(this, getResources().getString(R.string.check_network_location));
	    	dlgGps.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    		@Override
	    		public void onDismiss(DialogInterface dialog) {
	    			ConfirmDlg1 _dlgGps = (ConfirmDlg1)dialog;
	    			if(_dlgGps.mIsDirty == true){
	    	    		// 위치 설정 화면으로 이동
	    	    		Intent gpsOptionsIntent = new Intent(   android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    	    		startActivity(gpsOptionsIntent);
	    			}
	    		}
	    	});
	    	dlgGps.show();
	    }
	    else {
			setGCMRegId(m_oConnector.getGCMRegId());
	    }
	}
	
	/**
	 * Checks the fields in order: id, password, hp, then the hp saved earlier. Only the first
	 * failure is shown. For example, a saved hp "01011112222" with "01033334444" typed gives the
	 * "correct hp" toast and no request is sent.
	 */
	private void login() {
	   	  SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
	   	  
	   	  mId = mEditId.getText().toString();
	   	  mPasswd = mEditPass.getText().toString();
	   	  mHp = mEditHp.getText().toString();
	   	  
	   	  if (mId.equals("")) {
		   		Toast.makeText(this, R.string.input_id, Toast.LENGTH_LONG).show();
		   	  }
		   	  else if (mPasswd.equals(""))
	     			Toast.makeText(this, R.string.input_password, Toast.LENGTH_SHORT).show();	
		   	  else if (mHp.equals(""))
	     			Toast.makeText(this, R.string.input_hp, Toast.LENGTH_SHORT).show();	
		   	  else if (pref.contains("hp") && !pref.getString("hp", "").equals(mHp))
	     			Toast.makeText(this, R.string.input_correct_hp, Toast.LENGTH_LONG).show();	
	   	  else {
	   		Log.d(TAG, "starting ansim.login");

			
	    	// The server replies with a map whose "result" code is "5" on success; "0" to "3"
	    	// select specific refusal messages and anything else a generic failure.
	    	Object[] aParams = {mId, mPasswd, mHp};
	    	
	    	m_oConnector.execAsyncMethod("ansim.login", aParams, new Connector.Callback() {
				 public void callFinished(Object result) {
					 Log.e("콜백=====>","1단계");
	        		Map<String, Object> map = (Map<String, Object>)result;

	        		String res = (String) map.get("result");
	        		if (res != null && res.equals("5")) {
	        			Log.e("콜백=====>","2단계");
	        			String useridx = (String) map.get("useridx");
	        			String usertype = (String) map.get("usertype");
	        			String enddate = (String) map.get("enddate");
	        			String issendloc = (String) map.get("issendloc");
	        			String issendlocdir = (String) map.get("issendlocdir");
	        			String parentname = (String) map.get("parentname");
	        			String alarmtime = (String) map.get("alarmtime");
	        			String alarmtimeareatype = (String) map.get("alarmtimeareatype");
	        			String alarmtimeareastart = (String) map.get("alarmtimeareastart");
	        			String alarmtimeareaend = (String) map.get("alarmtimeareaend");
	        			
	        			String userItems = (String) map.get("useritems");
	        			// `useritems` is a comma list of "key#value" pairs, e.g. "a#1,b#2" later
	        			// stores the preference strings a="1" and b="2".
	        			String[] userItemsArray = userItems.split(",");
	        			
	        			String userRegdate = (String) map.get("userregdate");
    					
	        			// Every parse and the item loop run before `commit`, so a bad number, or
	        			// an item without "#", throws before anything is saved and shows only the
	        			// failure toast.
	        			try {
	        				Log.e("콜백=====>","3단계");
		        			int nUserIdx = Integer.parseInt(useridx);
		        			int nUserType = Integer.parseInt(usertype);
		        			int nIssendLoc = Integer.parseInt(issendloc);
		        			int nIssendLocDir = Integer.parseInt(issendlocdir);
		        			// Always 5 here, since only result "5" reaches this branch.
		        			int nUserPermit = Integer.parseInt(res);
		        			int nAlarmTime = Integer.parseInt(alarmtime);
		        			int nAlarmTimeAreaType = Integer.parseInt(alarmtimeareatype);
		        			int nAlarmTimeAreaStart = Integer.parseInt(alarmtimeareastart);
		        			int nAlarmTimeAreaEnd = Integer.parseInt(alarmtimeareaend);
		        			
		        			long nRegdate = Long.parseLong(userRegdate);
	        			 	
		        			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
			        		SharedPreferences.Editor spe = pref.edit();
				         	spe.putInt("userpermission", nUserPermit);
				         	spe.putInt("useridx", nUserIdx);
				         	spe.putInt("usertype", nUserType);
				        	spe.putInt("issendloc", nIssendLoc);
				        	spe.putInt("issendlocdir", nIssendLocDir);
				        	spe.putInt("firstLoginFlag", 1);
				        	spe.putString("parentname", parentname);
				        	spe.putLong("userRegdate", nRegdate);
				        	
				        	spe.putInt("alarmTimeAreaType", nAlarmTimeAreaType);
				        	spe.putInt("alarmTimeAreaStart", nAlarmTimeAreaStart);
				        	spe.putInt("alarmTimeAreaEnd", nAlarmTimeAreaEnd);
				        	spe.putInt("alarmtime", nAlarmTime);
				        	
				        	// "key#value" 형식의 항목들을 그대로 저장
				        	for(int i=0;i<userItemsArray.length;i++) {
				        		String[] userItemsArray1 = userItemsArray[i].split("#");
				        		spe.putString(userItemsArray1[0], userItemsArray1[1]);
				        	}
				        	spe.putString("enddate", enddate);
				        	spe.putString("id", mId);
				        	spe.putString("password", mPasswd);
				        	spe.putString("hp", mHp);
				        	spe.commit(); 
				        	mUserType = nUserType;
				        	
				        	// User types below 3 are treated as children; `mIsChild` later picks
				        	// the member-loading path and the first screen.
				        	if (mUserType < 3)
				        		mIsChild = true;
				        	else
				        		mIsChild = false;
				        	
				        	m_oConnector.setUserIdx(nUserIdx);
				        	// Persists the connector with the new user index, so screens opened
				        	// later can reuse it.
				        	Connector.saveConnector(LoginActivity.this, m_oConnector);
				        	if (mIsChild) {
				        		checkNetworkLocation();
				        	}
				        	else
				        		setGCMRegId(m_oConnector.getGCMRegId());
	        			}catch (Exception e) {
	        				e.printStackTrace();
	           				Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
	        			}
	        		}
	        		else if (res != null && res.equals("0")) {
	        			//틀린 사용자정보
	        			Toast.makeText(LoginActivity.this, R.string.wrong_userinfo, Toast.LENGTH_SHORT).show();
	        		}
	        		else if (res != null && res.equals("1")) {
	        			//인증되지 않은 사용자
	        			Toast.makeText(LoginActivity.this, R.string.uncerted_userinfo, Toast.LENGTH_SHORT).show();
	        		}
	        		else if (res != null && res.equals("2")) {
	        			//접근권한(승인)이 없는 사용자
	        			Toast.makeText(LoginActivity.this, R.string.no_permission_user, Toast.LENGTH_SHORT).show();
	        		}
	        		else if (res != null && res.equals("3")) {
	        			//탈퇴한 사용자
	        			Toast.makeText(LoginActivity.this, R.string.withdraw_user, Toast.LENGTH_SHORT).show();
	        		}
	            	else {
	            		 Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();	
	            	}
	        	}
	    	}, this, false);
	   	  }
	}

	/**
	 * Sends the user index, the constant 1 and the registration id to `ansim.setRegisterdIDNew`.
	 * The reply is ignored and member loading always follows, so the chain goes on even if the
	 * registration was refused.
	 */
	public void setGCMRegId(String regId) {
        Object[] aParams = {m_oConnector.getUserIdx(), 1, regId};
        Log.d(TAG, "starting ansim.setRegisterdIDNew");
    	m_oConnector.execAsyncMethod("ansim.setRegisterdIDNew", aParams, new Connector.Callback() {
   			 public void callFinished(Object result) {
        		loadMemberData();
        	}
    	}, this, false);
	}
	
	/**
	 * Must run after the merge, because `deleteMember` removes any local member that no callback
	 * marked during this pass.
	 */
	private void enterMain() {
 		deleteMember();
		DbAdapter dbAdapter = new DbAdapter (this);
 		dbAdapter.open();
 		dbAdapter.close();
 		
 		if(mIsChild){
        	Intent intent = new Intent(LoginActivity.this, Home1Activity.class);
        	startActivity(intent);
        	overridePendingTransition(0,0);
     		finish(); 			
 		}else{
	     	Intent intent = new Intent(LoginActivity.this, PositionMapActivity.class);
        	startActivity(intent);
	        overridePendingTransition(0,0);
	     	finish(); 			
 		}
	}
	
	/**
	 * Loads the local members into `mListMember` first, so `modifyMember` can match server entries
	 * against them. Children then fetch their parent and siblings; other accounts fetch their
	 * children.
	 */
	private void loadMemberData() {
		DbAdapter dbAdapter = new DbAdapter (this);
 		dbAdapter.open();
	 	mListMember = dbAdapter.getMemberList();
 		dbAdapter.close();
 		if (mIsChild)
 			loadParent(); 
 		else
 			loadChild();
	}
	ArrayList<MemberData> mListMember;	
	/**
	 * Matches by `idx`. A known member is updated only when something changed: for a parent (type
	 * 0) when the phone differs, keeping the local nickname; for others when the phone or name
	 * differs, resetting the nickname to the name. Either way it is marked with `etc` = 1 so
	 * `deleteMember` keeps it. Unknown members are inserted with a nickname chosen below.
	 */
	private void modifyMember(MemberData mem) {
		for (int i=0; i<mListMember.size(); i++) {
			MemberData data = mListMember.get(i);
			if (data.idx == mem.idx) {
				if (mem.type == 0) {
					if (!data.phone.equals(mem.phone)) {
						mem.nickname = data.nickname;
						DbAdapter dbAdapter = new DbAdapter (this);
				 		dbAdapter.open();
				 		dbAdapter.updateMemberData(mem);
				 		dbAdapter.close();
					}
				}
				else { 
					if (!data.nickname.equals(mem.name)
					 || !data.phone.equals(mem.phone)) {
						mem.nickname = mem.name;
						DbAdapter dbAdapter = new DbAdapter (this);
				 		dbAdapter.open();
				 		dbAdapter.updateMemberData(mem);
				 		dbAdapter.close();
					}
				}
				data.etc = 1;
				return;
			}
		}
		
		DbAdapter dbAdapter = new DbAdapter (this);
 		dbAdapter.open();
 		// Counts stored members of the same type before inserting; e.g. with 2 already present a
 		// non-child account names the new one with the slave label plus "3".
 		int cnt = dbAdapter.getMemberCnt(mem.type);
 		if (mUserType == GlobalConstant.USERTYPE_SLAVE || mUserType == GlobalConstant.USERTYPE_MASTER){
 		if (mem.type == 0) {
			mem.nickname = getResources().getString(R.string.master);
		}
 		else {
 			if(mIsChild)
 				mem.nickname = getResources().getString(R.string.master);
 			else 
 			mem.nickname = getResources().getString(R.string.slave) + (cnt + 1);			     			
 		}
 		
 		}
 		else {
 			if (mem.type == 0) {
 				mem.nickname = getResources().getString(R.string.parent);
 			}
 			else {
				if(mIsChild){
					mem.nickname = mem.name;
				}else{
					mem.nickname = mem.name;
				}
 			}
 		}
 		dbAdapter.insertMemberData(mem);
 		dbAdapter.close();
	}
	
	private void deleteMember() {
		for (int i=0; i<mListMember.size(); i++) {
			MemberData data = mListMember.get(i);
			// `etc` still 0 means `modifyMember` did not match this entry against any server reply
			// in this pass.
			if (data.etc == 0) {
				DbAdapter dbAdapter = new DbAdapter (this);
		 		dbAdapter.open();
		 		dbAdapter.deleteMemberData(data.uid);
		 		dbAdapter.close();
			}
		}
	}
	
	/**
	 * A failed parent lookup still goes on to `loadBrother`, so the chain always reaches
	 * `enterMain`. The parent's unread counter is reset and its phone is saved for later use.
	 */
	private void loadParent() {
    	Object[] aParams = {m_oConnector.getUserIdx()};
        Log.d(TAG, "starting ansim.getParentInfo");
    	m_oConnector.execAsyncMethod("ansim.getParentInfo", aParams, new Connector.Callback() {
			 public void callFinished(Object result) {
	     		Map<String, Object> mapItem = (Map<String, Object>)result;
	     		MemberData parent = new MemberData();
	     		try {
	        		parent.idx = Long.parseLong((String) mapItem.get("ParentIdx"));
					parent.name = (String) mapItem.get("Name");
					parent.phone = (String)mapItem.get("Phone");
					parent.type = 0;
					SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
				    SharedPreferences.Editor spe = pref.edit();
				    spe.putInt("noread" + parent.idx, 0);
				    spe.putString("parentphone", parent.phone);
				    spe.commit();
					modifyMember(parent);
					loadBrother();
	     		} catch (Exception e) {
	     			loadBrother();
	     		}
	     		
			 }
    	}, this, false);
	}
	
	private void loadChild() {
    	Object[] aParams = {m_oConnector.getUserIdx()};
        Log.d(TAG, "starting ansim.getChildList");
    	m_oConnector.execAsyncMethod("ansim.getChildList", aParams, new Connector.Callback() {
			 public void callFinished(Object result) {
	     		// A malformed entry is skipped silently and the others are still merged;
	     		// `enterMain` runs after the loop in every case.
	     		Object[] dataArray = (Object[])result;
	    		for (int i=0; i<dataArray.length; i++) {
	    			Map<String, Object> mapItem = (Map<String, Object>)dataArray[i];
	    			MemberData child = new MemberData();
	    			try {
	    				child.idx = Long.parseLong((String) mapItem.get("ChildIdx"));
	    				child.name = (String) mapItem.get("Name");
	    				child.phone = (String)mapItem.get("Phone");
			    		child.type = 1;
			    		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
					    SharedPreferences.Editor spe = pref.edit();
					    spe.putInt("noread" + child.idx, 0);
					    spe.commit();
			    		modifyMember(child);
	    			} catch (Exception e) {
	    				
	    			}
				}
	    		enterMain();
			 }
    	}, this, false);
	}
	
	private void loadBrother() {
    	Object[] aParams = {m_oConnector.getUserIdx()};
        Log.d(TAG, "starting ansim.getBrotherList");
    	m_oConnector.execAsyncMethod("ansim.getBrotherList", aParams, new Connector.Callback() {
			 public void callFinished(Object result) {
				 
	     		// Siblings are stored as type 1, the same type as children, so they share the
	     		// child nickname rules in `modifyMember`.
	     		Object[] dataArray = (Object[])result;
	    		for (int i=0; i<dataArray.length; i++) {
	    			Map<String, Object> mapItem = (Map<String, Object>)dataArray[i];
	    			MemberData brother = new MemberData();
	    			try {
			    		brother.idx = Long.parseLong((String) mapItem.get("UserIdx"));
				    	brother.name = (String) mapItem.get("Name");
				    	brother.phone = (String)mapItem.get("Phone");
				    	brother.type = 1;
				    	SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
					    SharedPreferences.Editor spe = pref.edit();
					    spe.putInt("noread" + brother.idx, 0);
					    spe.commit();
				    	
			    		modifyMember(brother);
	    			} catch (Exception e) {
	    				
	    			}
				}
	    		// Last step of the child path, reached whether or not the parent lookup succeeded.
	    		enterMain();
			 }
    	}, this, false);
	}
}
