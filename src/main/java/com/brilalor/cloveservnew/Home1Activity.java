/*
 * Shows the child-side home screen and keeps location reporting running. onCreate starts
 * ReportLocationService if it is not already running, and can forward to ChatActivity. On a first
 * login it asks through two dialogs whether the user agrees to location direction and whether to
 * start sending location. When the server replies "0", each answer is stored in the shared
 * preferences. setButton reads the same issendloc and issendlocdir keys, plus the network provider
 * state, to decide which prompt layouts onClick can act on. childServiceStart schedules a
 * repeating broadcast to BootReceiver and records the start flags. A queued handler message then
 * runs getPopupNotice.
 */
package com.brilalor.cloveservnew;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.brilalor.cloveservnew.dialog.ConfirmDlg1;
import com.brilalor.cloveservnew.dialog.ConfirmDlg2;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.GlobalFunction;

public class Home1Activity extends BaseActivity implements View.OnClickListener {
	
	private LocationManager mLocationMgr;
	/**
	 * Refreshed from GlobalFunction.getPointByTime on every onResume; this class only writes it.
	 */
	int mPoint;
	
	int mAttemptServiceStart;

	@SuppressLint("HandlerLeak")
	private Handler mhandler =new Handler() {
		@Override
	    public void handleMessage(Message msg) {
			if(msg.what == 0) {
				getPopupNotice();
			}
		};
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	initStrictMode();
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.home1);
        setTab(1);
        // Must follow setContentView, because setButton looks up the two prompt layouts with
        // findViewById.
        setButton();
        
        findViewById(R.id.btnGoLocationService).setOnClickListener(this);
        findViewById(R.id.btnGoAgreeSendLocation).setOnClickListener(this);
        
        findViewById(R.id.layoutGame).setVisibility(View.GONE);
       
    	setCurrentAppVersion();
        
    	// This editor is the one later used for firstLoginFlag and isStartService; the server
    	// callbacks reopen the same preference file on their own.
    	SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        //ReportLocationService가 살아있는지 확인. 죽어있다면, 살려낸다.
        if(GlobalFunction.isServiceExisted(this, "com.brilalor.cloveservnew.ReportLocationService") == null) {
        	Log.e("home1", "start service");
			startService(new Intent(this, ReportLocationService.class));
        }
        
        //채팅하기 버튼으로 activity 진입한 경우.
        boolean isChat = getIntent().getBooleanExtra("chat", false);
        
		// ChatActivity opens on top with no animation, and this activity stays beneath it, so the
		// first-login dialogs below still run.
		if (isChat){
			Intent intent = new Intent(this, ChatActivity.class);
			startActivity(intent);						
			overridePendingTransition(0, 0);	
        }
        
		//첫번째 로그인. 위치전송을 동의하시겠습니까? ----------------------------------------------------------
        if(pref.getInt("firstLoginFlag", 0) == 1) {
        	// When both issendlocdir and issendloc are 0, both dialogs are shown at once and the
        	// start-sending one lies on top.
        	if(pref.getInt("issendlocdir", 0) == 0) {
	        	//위치전송 동의 여부를 묻는다. 예를 누르면 서버에 동의를 저장한다.
        		ConfirmDlg2 dlg = new ConfirmDlg2(Home1Activity.this, String.format(getResources().getString(R.string.confirm_sendloc_dir), pref.getString("parentname", "")));
        		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        			
        			@Override
        			public void onDismiss(DialogInterface dialog) {
        				ConfirmDlg2 _dlg = (ConfirmDlg2)dialog;
        				if(_dlg.mIsDirty) {
        					// The second argument tells the two consent calls apart: 1 here for
        					// location direction, 0 in the start-sending dialog below.
        					Object[] aParams = {m_oConnector.getUserIdx(), 1, 1};
        			        m_oConnector.execAsyncMethod("ansim.setSendLocAgree", aParams, new Connector.Callback(){
        			        	@Override
        						public void callFinished(Object result) {
        			        		try {
        			    				String strRes = (String)result;
        			    				// Only the reply "0" stores consent; any other reply, or
        			    				// an exception from the cast, leaves the flag at 0, and
        			    				// the agree prompt stays visible.
        			    				if(strRes.equals("0")) {
        			    		    		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
        			    					SharedPreferences.Editor editor = pref.edit();
        			    					
        			    					editor.putInt("issendlocdir", 1);
        			    					editor.commit();
        			    					
        			    					// Re-evaluates the prompts; layoutGoAgreeSendLocation
        			    					// hides only once both flags are 1.
        			    					setButton();
        			    				}
        			        		}
        			        		catch(Exception e){
        			        			
        			        		}
        			    			
        						}
        					}, Home1Activity.this, true);
        				}
        			}
        		});
        		dlg.show();
        	}
        	
        	if(pref.getInt("issendloc", 0) == 0) {
	        	//위치전송 시작 여부를 묻는다. 예를 누르면 서버에 위치정보 전송을 시작한다.
        		ConfirmDlg2 dlg = new ConfirmDlg2(Home1Activity.this, String.format(getResources().getString(R.string.confirm_service_start), pref.getString("parentname", "")));
        		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        			
        			@Override
        			public void onDismiss(DialogInterface dialog) {
        				ConfirmDlg2 _dlg = (ConfirmDlg2)dialog;
        				if(_dlg.mIsDirty) {
        					Object[] aParams = {m_oConnector.getUserIdx(), 0, 1};
        			        m_oConnector.execAsyncMethod("ansim.setSendLocAgree", aParams, new Connector.Callback(){
        			        	@Override
        						public void callFinished(Object result) {
        			        		try {
        			    				String strRes = (String)result;
        			    				if(strRes.equals("0")) {
        			    		    		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
        			    					SharedPreferences.Editor editor = pref.edit();
        			    					
        			    					editor.putInt("issendloc", 1);
        			    					editor.commit();
        			    					
        			    					setButton();
        			    				}
        			        		}
        			        		catch(Exception e){
        			        			
        			        		}
        			    			
        			    			// Runs after any server reply, outside the try, so the alarm
        			    			// is scheduled even when the reply is not "0" or the block
        			    			// above threw.
        			    			childServiceStart();
        						}
        					}, Home1Activity.this, true);
        				}
        			}
        		});
        		dlg.show();
        	}
        	else if(pref.getInt("issendloc", 0) == 1) {
        		editor.putInt("isStartService", 1);
				editor.commit();
        	}
        	
        	// Cleared right away, before either dialog is answered, because dialogs do not block.
        	editor.putInt("firstLoginFlag", 0);
			editor.commit();
        }
        
        mhandler.sendEmptyMessage(0);
    }
    
    /**
     * Can be called again from the server callbacks to refresh the two prompt layouts from the
     * current preferences and provider state.
     */
    public void setButton() {
    	SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
    	
    	mLocationMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
    	// Only the network provider is checked, so turning on GPS alone still leaves the
    	// location-settings prompt visible.
    	if(!mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
    		findViewById(R.id.layoutGoLocationService).setVisibility(View.VISIBLE);
        }
    	else {
    		findViewById(R.id.layoutGoLocationService).setVisibility(View.GONE);
    	}
    	
    	Log.e("=================", pref.getInt("issendloc", 0) + "=" + pref.getInt("issendlocdir", 0));
    	Log.e("=================", pref.getInt("issendloc", 0) + "=" + pref.getInt("issendlocdir", 0));
    	Log.e("=================", pref.getInt("issendloc", 0) + "=" + pref.getInt("issendlocdir", 0));
    	// Example: issendloc 1 with issendlocdir 0 keeps the agree prompt visible; both must be 1
    	// to hide it.
    	if(pref.getInt("issendloc", 0) == 1 && pref.getInt("issendlocdir", 0) == 1) {
    		findViewById(R.id.layoutGoAgreeSendLocation).setVisibility(View.GONE);
    	}
    	else {
    		findViewById(R.id.layoutGoAgreeSendLocation).setVisibility(View.VISIBLE);
    	}
    }
    
	private void showPoint() {
		mPoint = GlobalFunction.getPointByTime(this);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
   		showPoint();
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnGoLocationService) {
			Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
	        startActivity(gpsOptionsIntent);
		}
		else if(v.getId() == R.id.btnGoAgreeSendLocation) {
			Intent intent = new Intent(this, SendLocAgreeActivity.class);
			startActivity(intent);						
			overridePendingTransition(0, 0);
			// Finishing removes this screen from the back stack, so leaving SendLocAgreeActivity
			// does not return here.
			finish();
		}
	}
	
     /**
     * 예약된 자식 단말 서비스 시작
     */
    public void childServiceStart() {
		// Schedules a repeating wake-up broadcast to BootReceiver, then stores the start flags and
		// asks the user to turn on location.
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, BootReceiver.class);
		intent.putExtra("forceStartService", "0");
		// The broadcast carries the BOOT_COMPLETED action and forceStartService "0", so
		// BootReceiver gets the same action it would see at device boot.
		intent.setAction("android.intent.action.BOOT_COMPLETED");
    	// Request code 0 and flags 0 give an equal PendingIntent on each call, so a second
    	// setRepeating replaces the earlier alarm rather than adding another.
    	PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
    	// The first broadcast comes 2000 ms from now on the elapsed-realtime clock, waking the
    	// device, then every 1000 * 5 = 5000 ms.
    	am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, 1000 * 5, sender);				
    
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Wall-clock milliseconds, unlike the elapsed-realtime base used for the alarm.
		editor.putLong("startservicetime", System.currentTimeMillis());
		editor.putInt("isStartService", 1);
		editor.putInt("firstStart", 1);
		editor.commit();
		
		ConfirmDlg1 dlgGps = new ConfirmDlg1(this, getResources().getString(R.string.confirm_turn_on_gps));
		dlgGps.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				ConfirmDlg1 _dlgGps = (ConfirmDlg1)dialog;
				// Opens the system location settings only when the dialog reports mIsDirty.
				if(_dlgGps.mIsDirty) {
					Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
			        startActivity(gpsOptionsIntent);
				}
			}
		});
		dlgGps.show();
    }
}
