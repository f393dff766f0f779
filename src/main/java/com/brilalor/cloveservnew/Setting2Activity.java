/*
 * Second settings screen that routes button taps to other screens, a notification-type dialog, a
 * logout flow and in-app purchasing through Google Play billing. onCreate hides entries by locale
 * and by how recently the user registered. It then binds the billing service into mService and
 * starts IabHelper, whose successful setup consumes any owned items. A purchase runs buy, then
 * onActivityResult with request code 1001, which consumes the purchase and calls insertUserItem.
 * The server's item end date is stored under "free", the value checkItem compares with the current
 * time, and the billing binding is released in onDestroy.
 */
package com.brilalor.cloveservnew;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.brilalor.cloveservnew.billing.IabHelper;
import com.brilalor.cloveservnew.billing.IabResult;
import com.brilalor.cloveservnew.dialog.AlertDlg;
import com.brilalor.cloveservnew.dialog.ChangeNotificationTypeDlg;
import com.brilalor.cloveservnew.dialog.ConfirmDlg;
import com.brilalor.cloveservnew.dialog.ConfirmDlg2;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.brilalor.cloveservnew.utils.GlobalFunction;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class Setting2Activity extends BaseActivity implements View.OnClickListener{

	/**
	 * Billing service interface, set by mServiceConn on connect and cleared on disconnect; null
	 * until onServiceConnected has run.
	 */
	IInAppBillingService mService;
	/**
	 * Created in onCreate; onActivityResult asks it whether it handled a purchase result.
	 */
	IabHelper mHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.setting2);
        
	    setTab(5);
	    
        findViewById(R.id.btnItemShop).setOnClickListener(this);
        findViewById(R.id.btnExtendUserService).setOnClickListener(this);
        findViewById(R.id.btnHelp).setOnClickListener(this);
        findViewById(R.id.btnServiceQuestion).setOnClickListener(this);
        findViewById(R.id.btnDepositInformation).setOnClickListener(this);
        findViewById(R.id.btnNotice).setOnClickListener(this);
        findViewById(R.id.btnChildSetting).setOnClickListener(this);
        findViewById(R.id.btnGoMarket).setOnClickListener(this);
        findViewById(R.id.btnNotificationTypeSetting).setOnClickListener(this);
        findViewById(R.id.btnChildInit).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);
        
        SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
		
		// Both values are seconds since the epoch. userRegdate defaults to 0 when never saved,
		// which for any current clock makes the registration check below false and keeps the paid
		// entries visible.
		long    nowTime   =   System.currentTimeMillis()/1000;
        long   userRegDate = pref.getLong("userRegdate",0);
		
        // A true "state" extra opens the message list on top of this screen; unlike the button
        // handlers, this does not finish the activity.
        boolean isState = getIntent().getBooleanExtra("state", false);

        if(isState){
        	Intent intent = new Intent(Setting2Activity.this, GcmMsgListActivity.class); 
			startActivity(intent); 
			overridePendingTransition(0, 0);
        }
        
        getItemEndDate();
        
        // The deposit entry stays visible only when the locale string resource is "ko".
        if(!getResources().getString(R.string.locale).equals("ko")){
        	findViewById(R.id.btnDepositInformation).setVisibility(View.GONE);
        }

        // hide paid-service entries during the first 9 days after registration
        if((userRegDate + 777600L) > nowTime){
        	// Example: for a registration at 1,000,000 s, these entries stay hidden while now is
        	// below 1,777,600 s, since 777,600 = 9 × 86,400.
        	findViewById(R.id.btnExtendUserService).setVisibility(View.GONE);
        	findViewById(R.id.btnDepositInformation).setVisibility(View.GONE);
        	findViewById(R.id.dotDepositInformation).setVisibility(View.GONE);
        	findViewById(R.id.dotExtendUserService).setVisibility(View.GONE);
        }
        
        // The item shop entry is hidden unconditionally, whatever the checks above decided.
        findViewById(R.id.btnItemShop).setVisibility(View.GONE);
         
	    //구글플레이 결제 부분
	    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      	// Binding is by action string, and mService stays null until mServiceConn's connect
      	// callback fires.
      	bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
      	
      	String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn8j32S+9bWrSdhMBWoH2w80cXzOjIwbWBB105leQfI88fcu5wT5iMKNbKhyTfg87lWO8yfDGD/g+dI12SCFFpOVGTM1qc2Juxr8TaTKYHOpF7yUIxktbR1cHnZ6jGahnQAKMiDkGZM4WErIEbhz0d4dXj97oYZF9LB16/btnZOhcnG/JFFa4vy2LRAzm45S4XzXuvsOQEBi8ntIB4Cg0bNOHDWc/glYR6mXBQTOuTsmB/OgtpQiVVY9H9pFpdEtGzj8J4KuFwOTZncE9bOLflUumo1GEqWELaOlEoDLc2Waq5hta5VjAuOuhVZSJsBccEQ6RLyxdeeEZ6JtIHWXIcQIDAQAB";
      		
      	mHelper = new IabHelper(Setting2Activity.this, base64EncodedPublicKey);
      	mHelper.enableDebugLogging(true);
      	// Setup reports back through the listener. On success it consumes owned items so they can
      	// be bought again; on failure it only logs.
      	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      		public void onIabSetupFinished(IabResult result) {
      			if(!result.isSuccess()) 
      			{
      				Log.e("setup error~!!!!", "setup error~!!!!!!");
      			}
      			else 
      			{
      				Log.e("setup success~!!!!", "setup success~!!!");
      				AlreadyPurchaseItems();
      			}
      		}
      	});
	}
	
	@Override
	public void onClick(View v){
		// Read once for the notification-type branch; the other branches do not use it.
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
		
		if(v.getId() == R.id.btnHelp){
			// Help, service question, deposit, item shop, extend and child init act only when
			// checkVersion succeeds; notice and child setting open without that check.
			if(checkVersion()){
				Intent intent = new Intent(Setting2Activity.this, HelpActivity.class); 
				startActivity(intent); 
				overridePendingTransition(0, 0);
				finish();
			}
	    }
		else if(v.getId() == R.id.btnServiceQuestion){
			if(checkVersion()){
				Intent intent = new Intent(Setting2Activity.this, ServiceQuestionActivity.class); 
				startActivity(intent); 
				overridePendingTransition(0, 0);
				finish();
			}
	    }
		else if(v.getId() == R.id.btnDepositInformation){
			
			if(checkVersion()){
				Intent intent = new Intent(Setting2Activity.this, DepositInformationActivity.class); 
				startActivity(intent); 
				overridePendingTransition(0, 0);
				finish();
			}
	    }
		else if(v.getId() == R.id.btnItemShop){
			if(checkVersion()){
				Intent intent = new Intent(Setting2Activity.this, ItemShopActivity.class); 
				startActivity(intent); 
				overridePendingTransition(0, 0);
				finish();
			}
	    }
		else if(v.getId() == R.id.btnExtendUserService){
			if(checkVersion()){
				Intent intent = new Intent(Setting2Activity.this, ServiceExtensionActivity.class); 
				startActivity(intent); 
				overridePendingTransition(0, 0);
				finish();
			}
	    }
		else if(v.getId() == R.id.btnNotice){
			Intent intent = new Intent(Setting2Activity.this, NoticeActivity.class); 
			startActivity(intent); 
			overridePendingTransition(0, 0);
			finish();
		}
		else if(v.getId() == R.id.btnChildSetting){
			Intent intent = new Intent(Setting2Activity.this, ChildSettingActivity.class); 
			startActivity(intent); 
			overridePendingTransition(0, 0);
			finish();
		}
		else if(v.getId() == R.id.btnChildInit){
			if(checkVersion()){
				updateChildInit();
			}
		}
	    else if(v.getId() == R.id.btnNotificationTypeSetting){
	    	// The dialog starts from the stored type, 1 when never saved; the dismiss listener
	    	// stores the new type only when isCanceled is 0.
	    	ChangeNotificationTypeDlg dlgNotificationType = new ChangeNotificationTypeDlg(Setting2Activity.this, pref.getInt("notificationType", 1));
	    	
		    dlgNotificationType.setOnDismissListener(new DialogInterface.OnDismissListener(){
		        
	        	public void onDismiss(DialogInterface dialog){
	        		
	        		ChangeNotificationTypeDlg dlgNotificationType = (ChangeNotificationTypeDlg)dialog;
                	
                	SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
	                SharedPreferences.Editor editor = pref.edit();
                	
	                if(dlgNotificationType.isCanceled == 0){
	                	
	                	editor.putInt("notificationType", dlgNotificationType.notificationType);
	                	editor.commit();
	                }
	            }
		    });
		    
		    dlgNotificationType.show();
	    }
		else if(v.getId() == R.id.btnGoMarket){
			 Intent i = new Intent(Intent.ACTION_VIEW, 
					 Uri.parse( "market://details?id=com.brilalor.cloveservnew" )  ); 
			 startActivity( i ); 
	    }
		else if(v.getId() == R.id.btnLogout){
			ConfirmDlg dlg = new ConfirmDlg(Setting2Activity.this,
		    getResources().getString(R.string.confirm_logout));
			
		    dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
		        
	        	public void onDismiss(DialogInterface dialog){
	        		
	        		ConfirmDlg _dlg = (ConfirmDlg) dialog;
	        		
	        		// On confirm, logout zeroes useridx and usertype and stops the location
	        		// service if one is found. It then deletes member data and clears the
	        		// registration id, whose callback opens LoginActivity.
	        		if(_dlg.mIsDirty) {
	        			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
		                SharedPreferences.Editor editor = pref.edit();
		                
		                editor.putInt("useridx", 0);
		                editor.putInt("usertype", 0);
		                
		                editor.commit();
		                
		                if(GlobalFunction.isServiceExisted(Setting2Activity.this, "com.brilalor.cloveservnew.ReportLocationService") != null){
	                		
		                	stopService(new Intent(Setting2Activity.this, com.brilalor.cloveservnew.ReportLocationService.class));
		                }
		                
		                DbAdapter dbAdapter = new DbAdapter(Setting2Activity.this);
						dbAdapter.open();
						dbAdapter.deleteAllMemberData();
		                dbAdapter.close(); 
		                
		                setGCMRegId("");
	        		}
	            }
		    });
		    
		    dlg.show();
	    }
	}
	
	/**
	 * Sends the given registration id for the current user index. Both callbacks go to
	 * LoginActivity and finish, so a server failure does not block logout.
	 */
	public void setGCMRegId(final String regId) {
        Object[] aParams = {m_oConnector.getUserIdx(), 1, regId};
        Log.d(TAG, "starting ansim.setRegisterdID");
        m_oConnector.execAsyncMethod("ansim.setRegisterdID", aParams, new Connector.Callback() {
			public void callFinished(Object result) {
				
				Intent intent = new Intent(Setting2Activity.this, LoginActivity.class); 
	            startActivity(intent); 
	            overridePendingTransition(0, 0);
	            finish();
            }
			
			public void callFailed() {
				
				Intent intent = new Intent(Setting2Activity.this, LoginActivity.class); 
	            startActivity(intent); 
	            overridePendingTransition(0, 0);
	            finish();
			}
		}, this, true);
    }
	
	/**
	 * Keeps mService in step with the bind state of the billing service.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() 
	{  
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			mService = null;
		}     
		
		@Override 
		public void onServiceConnected(ComponentName name, 
				IBinder service) 
		{
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};  
	
	/**
	 * Asks billing API version 3 for owned in-app items and consumes each one by its purchaseToken
	 * so the same product can be bought again. A RESPONSE_CODE of 0 is the billing OK code; any
	 * other code does nothing. A malformed purchase JSON or a remote error stops the loop at that
	 * item, and the exception is only printed.
	 */
	public void AlreadyPurchaseItems()
	{
		try {
			
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				
				String[] tokens = new String[purchaseDataList.size()];
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					tokens[i] = new JSONObject(purchaseData).getString("purchaseToken");
					mService.consumePurchase(3, getPackageName(), tokens[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Starts a purchase of the given product id. The developer payload is the user index and the
	 * epoch seconds joined by "_"; for example, user 42 at 1,000 s gives "42_1000". Request code
	 * 1001 ties the result to onActivityResult.
	 */
	public void buy(String item)
	{
		try {
			
			String buyToken = m_oConnector.getUserIdx().toString() + "_" +(System.currentTimeMillis()/1000);
			Log.e("token", buyToken);
  			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), item, "inapp", buyToken);
  			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
  			// A null BUY_INTENT means the store returned no purchase flow; only a log line records
  			// it.
  			if(pendingIntent != null){
  			
  				startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), 0, 0, 0);
  			}
  			else{
  				Log.e("결제오류", "결제가 되지 않았습니다.");
  			}
  			
  		} 
  		catch(Exception e) 
  		{
  			e.printStackTrace();
  		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e("requestCode", "" + requestCode);
		Log.e("resultCode", "" + resultCode);
		
		// Only request 1001 with RESULT_OK can record a purchase; every other outcome shows the
		// buy_failed toast.
		if(requestCode == 1001)
		{
	      	if (resultCode == RESULT_OK)
	      	{
	      		// Owned items are consumed first, so the product can be bought again.
	      		AlreadyPurchaseItems();
	      		
	      		// When mHelper reports that it did not handle the result, the purchase is recorded
	      		// on the server and a completion alert is shown. When it did handle it, the
	      		// failure toast appears instead.
	      		if (!mHelper.handleActivityResult(requestCode,resultCode, data)) 
	      		{
	      			super.onActivityResult(requestCode, resultCode, data);
	      			
	      			insertUserItem();
	      			
	      			AlertDlg dlg = new AlertDlg(Setting2Activity.this, 
	      			getResources().getString(R.string.item_buy_completed));
	      			
	      			dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
	      				
	      				public void onDismiss(DialogInterface dialog){
	      				}});
	      			
	      			dlg.show();
	      	    } 
	      		else 
	      		{
	      			Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), Toast.LENGTH_LONG).show();
	      	    }
	      	}
	      	else 
	      	{
	      		Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), Toast.LENGTH_LONG).show();
	      	}
		}
		else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), Toast.LENGTH_LONG).show();
		}
    }
	
	/**
	 * Returns true while the stored "free" end time, in epoch seconds, is at or after now. Once
	 * that time has passed, it shows a confirm dialog and returns false at once; buying
	 * 30days_service_item starts later, and only if the user confirms. The stored value must parse
	 * as a long, since Long.parseLong throws NumberFormatException for the empty default.
	 */
	public boolean checkItem(){
		
		boolean _flag = false;
		long nowTime = System.currentTimeMillis()/1000;
		
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
        
        if(nowTime > Long.parseLong((pref.getString("free", "")))){
        	
        	ConfirmDlg2 dlg = new ConfirmDlg2(Setting2Activity.this,
    	    getResources().getString(R.string.confirm_google_billing));
        	
        	dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){ 
                
    			public void onDismiss(DialogInterface dialog){
                    
                    ConfirmDlg2 _dlg = (ConfirmDlg2) dialog;
                    
                    if(_dlg.mIsDirty) {
                    	buy("30days_service_item");
                    }
                }
    	    });
        	
    	    dlg.show();
        }
        else{
        	_flag = true;
        }
        
        return _flag;      
	}
	
	/**
	 * Tells the server that the current user bought an item. The call goes through a connector
	 * from getConnector, while the user index comes from m_oConnector. When the reply map's
	 * "result" is "0", "itemenddate" is stored under "free", which moves the date checkItem tests.
	 */
	public void insertUserItem(){
		
		Connector oConnector = getConnector(this);

		Log.e(TAG, "ansim.insertUserItem");
		Object[] aParams = {m_oConnector.getUserIdx()};

		Connector.Callback callback = new Connector.Callback() {
			
			@SuppressWarnings("unchecked")
			public void callFinished(Object result) {
				
				SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
				Map<String, Object> map = (Map<String, Object>) result;
				String res = (String) map.get("result");
				String itemEndDate = (String) map.get("itemenddate");
				try 
				{
					// A missing "result" makes equals throw inside the try, which leads to the
					// buy_failed toast.
					if (res.equals("0"))
					{
						Log.e(TAG, "success.insertUserItem");
						editor.putString("free", itemEndDate);
						editor.commit();
					} 
				} 
				catch (Exception e) 
				{	
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), Toast.LENGTH_LONG).show();
					Log.e(TAG, "fail.insertUserItem");
				}
			}
		};
		
		oConnector.execAsyncMethod("ansim.insertUserItem", aParams, callback, this, true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the billing binding made in onCreate.
		if(mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}
}
