/*
 * Settings screen that routes each button tap to another screen, a dialog or a server call. Most
 * buttons start their target activity with no transition animation and finish this one, so back
 * does not return here. The alarm-time-area and reset buttons open dialogs, and their dismiss
 * listeners do the work once the user decides. These listeners read and write the preferences file
 * named after the package. Logout does five things: it zeroes the stored user fields, stops the
 * location service, deletes member data, sends an empty registration id to the server and cancels
 * the boot alarm. The server callback then moves to the login screen.
 */
package com.brilalor.cloveservnew;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.brilalor.cloveservnew.dialog.ChangeAlarmTimeAreaDlg;
import com.brilalor.cloveservnew.dialog.ConfirmDlg;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.brilalor.cloveservnew.utils.GlobalFunction;

public class Setting1Activity extends BaseActivity implements View.OnClickListener{

	/**
	 * Credentials copied out of preferences by the reset handler just before application data is
	 * cleared, so they can be written back afterwards; no other code here uses them.
	 */
	String loginUserid = "" , loginUserpw = "", loginUserHp = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.setting1);
        
	    setTab(5);
        
        findViewById(R.id.btnHelp).setOnClickListener(this);
        findViewById(R.id.btnAlarm).setOnClickListener(this);
        findViewById(R.id.btnAlarmTime).setOnClickListener(this);
        findViewById(R.id.btnAlarmTimeArea).setOnClickListener(this);
        findViewById(R.id.btnSendLocAgree).setOnClickListener(this);
        findViewById(R.id.btnGoMarket).setOnClickListener(this);
        findViewById(R.id.btnResetCSarang).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);
        
        // When checkVersion fails, the user is sent straight to Home1Activity and this activity
        // finishes, even though the listeners above are already set.
        if(!checkVersion()) {
        	
        	Intent intent = new Intent(Setting1Activity.this, Home1Activity.class); 
			startActivity(intent); 
			overridePendingTransition(0, 0);
			finish();
        }

	}
	
	/**
	 * Dispatches on the tapped view's id; each navigation branch calls finish so this screen is
	 * not left on the back stack.
	 */
	public void onClick(View v){
		if(v.getId() == R.id.btnHelp){
			Intent intent = new Intent(Setting1Activity.this, HelpActivity.class); 
			startActivity(intent); 
			overridePendingTransition(0, 0);
			finish();
	    }
		else if(v.getId() == R.id.btnAlarm){
			Intent intent = new Intent(Setting1Activity.this, AlarmSettingActivity.class); 
			startActivity(intent); 
			overridePendingTransition(0, 0);
			finish();
	    }
		else if(v.getId() == R.id.btnAlarmTime){
			Intent intent = new Intent(Setting1Activity.this, AlarmTimeSettingActivity.class); 
			startActivity(intent); 
			overridePendingTransition(0, 0);
			finish();
	    }
		else if(v.getId() == R.id.btnSendLocAgree){
			Intent intent = new Intent(Setting1Activity.this, SendLocAgreeActivity.class); 
			startActivity(intent); 
			overridePendingTransition(0, 0);
			finish();
	    }
		else if(v.getId() == R.id.btnAlarmTimeArea){
			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
			
			// The dialog is seeded with the stored type, start and end, each defaulting to 0 when
			// never saved.
			ChangeAlarmTimeAreaDlg dlgAlarm = 
			new ChangeAlarmTimeAreaDlg(Setting1Activity.this, pref.getInt("alarmTimeAreaType",0), pref.getInt("alarmTimeAreaStart",0), pref.getInt("alarmTimeAreaEnd",0));
			
			dlgAlarm.setOnDismissListener(new DialogInterface.OnDismissListener(){
		        
	        	public void onDismiss(DialogInterface dialog){
	        		
	        		ChangeAlarmTimeAreaDlg dlg = (ChangeAlarmTimeAreaDlg) dialog;
	        		
	        		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
	                SharedPreferences.Editor editor = pref.edit();
	        		
	                // An isCanceled of 0 means the user confirmed; any other value leaves both the
	                // server and preferences untouched.
	                if(dlg.isCanceled == 0){
	                	updateAlarmTimeArea(dlg.alarmTimeAreaType, dlg.alarmTimeAreaStart, dlg.alarmTimeAreaEnd);
	                	editor.putInt("alarmTimeAreaType", dlg.alarmTimeAreaType);
	                	
	                	// Start and end are saved only for type 1; for any other type the previous
	                	// start and end stay in preferences and seed the dialog next time.
	                	if(dlg.alarmTimeAreaType == 1){
	                		editor.putInt("alarmTimeAreaStart", dlg.alarmTimeAreaStart);
		                	editor.putInt("alarmTimeAreaEnd", dlg.alarmTimeAreaEnd);
	                	}
	                	
	                	// firstStart becomes 1 whenever a choice is saved, whatever the type.
	                	editor.putInt("firstStart", 1); 
	                	editor.commit();
	                }
	            }
		    });
		    
			dlgAlarm.show();
	    }
		else if(v.getId() == R.id.btnGoMarket){
			 Intent i = new Intent(Intent.ACTION_VIEW, 
					 Uri.parse( "market://details?id=com.brilalor.cloveservnew" )  ); 
			 startActivity( i ); 
	    }
		else if(v.getId() == R.id.btnResetCSarang){
			ConfirmDlg dlg = new ConfirmDlg(Setting1Activity.this,
		    getResources().getString(R.string.confirm_delete_data));
		    
		    dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
		        
	        	public void onDismiss(DialogInterface dialog){
	        		
	        		ConfirmDlg _dlg = (ConfirmDlg) dialog;
	        		
	        		// mIsDirty true means the user confirmed; dismissing otherwise does nothing.
	        		if(_dlg.mIsDirty) {
	        			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
		                SharedPreferences.Editor editor = pref.edit();
	        		    
	        		    // The credentials are read before clearApplicationData so they survive it;
	        		    // the editor then writes them back together with isDeletedCache set to 1,
	        		    // and the user is taken to the login screen.
	        		    loginUserid = pref.getString("id", "");
	        		    loginUserpw = pref.getString("password", "");
	        		    loginUserHp = pref.getString("hp", "");
	        		    
	                    GlobalFunction.clearApplicationData(getApplicationContext());
	                    
	                    editor.putString("id", loginUserid);
	                    editor.putString("password", loginUserpw);
	                    editor.putString("hp", loginUserHp);
	                    
	                    editor.putInt("isDeletedCache", 1); 
		                editor.commit();
	                    
	                    Intent intent = new Intent(Setting1Activity.this, LoginActivity.class); 
			            startActivity(intent); 
			            overridePendingTransition(0, 0);
			            finish();
	        		}
	            }
		    });
		    
		    dlg.show();
        }
		else if(v.getId() == R.id.btnLogout){
			AlarmManager am 		= (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent intent 			= new Intent(this, BootReceiver.class);
			// the action Home1Activity schedules the alarm with, so that cancel finds it
			intent.setAction("android.intent.action.BOOT_COMPLETED");
			
			// Built before the dialog is shown, but only used to cancel the alarm if the user
			// confirms.
			final PendingIntent sender 	= PendingIntent.getBroadcast(this, 0, intent, 0);
			
			ConfirmDlg dlg = new ConfirmDlg(Setting1Activity.this,
		    getResources().getString(R.string.confirm_logout));
			
		    dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
		        
	        	public void onDismiss(DialogInterface dialog){
	        		
	        		ConfirmDlg _dlg = (ConfirmDlg) dialog;
	        		
	        		if(_dlg.mIsDirty) {
	        			
	        			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
		                SharedPreferences.Editor editor = pref.edit();
		                
		                // Zeroing useridx, usertype and isStartService marks the user as logged
		                // out before the service, database and registration are cleared.
		                editor.putInt("useridx", 0);
		                editor.putInt("usertype", 0);
		                editor.putInt("isStartService", 0);
		                
		                editor.commit();
		                
		                // ReportLocationService is stopped only when isServiceExisted returns
		                // non-null for it.
		                if(GlobalFunction.isServiceExisted(Setting1Activity.this, "com.brilalor.cloveservnew.ReportLocationService") != null){
	                		
		                	stopService(new Intent(Setting1Activity.this, com.brilalor.cloveservnew.ReportLocationService.class));
		        	    }
		                
		                DbAdapter dbAdapter = new DbAdapter(Setting1Activity.this);
						dbAdapter.open();
						dbAdapter.deleteAllMemberData();
		                dbAdapter.close(); 
		                
		                // setGCMRegId moves to LoginActivity from its callback; am.cancel runs
		                // right after the call is issued.
		                setGCMRegId("");
		                am.cancel(sender);
	        		}
	            }
		    });
		    
		    dlg.show();
	    }
	}
	
	/**
	 * Sends the given registration id for the current user index to the server. Both the success
	 * and failure callbacks open LoginActivity and finish, so logout completes whatever the server
	 * answers; logout passes an empty string.
	 */
	public void setGCMRegId(final String regId) {
        Object[] aParams = {m_oConnector.getUserIdx(), 1, regId};
        Log.d(TAG, "starting ansim.setRegisterdID");
        m_oConnector.execAsyncMethod("ansim.setRegisterdID", aParams, new Connector.Callback() {
			public void callFinished(Object result) {
				
				Intent intent = new Intent(Setting1Activity.this, LoginActivity.class); 
	            startActivity(intent); 
	            overridePendingTransition(0, 0);
	            finish();
            }
			
			public void callFailed() {
				
				Intent intent = new Intent(Setting1Activity.this, LoginActivity.class); 
	            startActivity(intent); 
	            overridePendingTransition(0, 0);
	            finish();
			}
		}, this, true);
    }
	
	/**
	 * Reports the chosen alarm time area to the server. Only a result string of "0" is logged as
	 * success. Any other string is ignored, and a non-string result throws a cast error that is
	 * caught and printed.
	 */
	public void updateAlarmTimeArea(int type , int startTime , int endTime) {
		Log.e(TAG, "ansim.updateAlarmTimeArea");
		Object[] aParams = {m_oConnector.getUserIdx().intValue() , type, startTime , endTime};
		
		m_oConnector.execAsyncMethod("ansim.updateAlarmTimeArea", aParams, new Connector.Callback() {
			
			public void callFinished(Object result) {
				
				try{
					String strRes = (String) result;
					
					if(strRes.equals("0")){
						Log.e(TAG, "success.updateAlarmTimeArea");
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}, this, false);
	}
}
