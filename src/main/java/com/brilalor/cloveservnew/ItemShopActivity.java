/*
 * A shop screen that sells coin packs through the Play in-app billing service. onCreate wires
 * three buttons to buy(), binds the billing service into mService and sets up mHelper. A purchase
 * returns in onActivityResult under request code 1001. Success there consumes owned purchases and
 * reports the chosen amount to the server through insertUserCoin. The field cost carries the
 * amount from the click to that result, and getUserPoint fills in the balance text when the screen
 * opens.
 */
package com.brilalor.cloveservnew;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.brilalor.cloveservnew.billing.IabHelper;
import com.brilalor.cloveservnew.billing.IabResult;
import com.brilalor.cloveservnew.dialog.AlertDlg;
import com.brilalor.cloveservnew.utils.Connector;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ItemShopActivity extends BaseActivity {
	/**
	 * Set up in onCreate; on successful setup it triggers the first sweep of owned purchases.
	 */
	IabHelper mHelper;
	/**
	 * Stays null until onServiceConnected runs and is reset to null on disconnect, so buy() and
	 * AlreadyPurchaseItems() depend on the bind having finished.
	 */
	IInAppBillingService mService;
	/**
	 * Coin amount of the last button pressed, read later by insertUserCoin as its second server
	 * parameter.
	 */
	int cost;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.item_shop);
        
        setTab(5);
        
        // Asynchronous: the balance text is filled in when the server answers, not here.
        getUserPoint();
        
        findViewById(R.id.btnBuyCoin30000).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		// Each button passes the same product ID and differs only in the cost it records.
        		buy("android.test.purchased");
        		// Setting cost after buy() still works because the billing screen returns through
        		// onActivityResult only after this handler ends; by then cost already holds 30000.
        		cost = 30000;
        	}
        });

        findViewById(R.id.btnBuyCoin10000).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		buy("android.test.purchased");
        		cost = 10000;
        	}
        });
        
        findViewById(R.id.btnBuyCoin5000).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		buy("android.test.purchased");
        		cost = 5000;
        		
        	}
        });
        
        // The binding is asynchronous, so a purchase attempted before onServiceConnected finds
        // mService null and fails inside buy's catch.
        Intent serviceIntent =new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
        
        String base64EncodedPublicKey =  "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn8j32S+9bWrSdhMBWoH2w80cXzOjIwbWBB105leQfI88fcu5wT5iMKNbKhyTfg87lWO8yfDGD/g+dI12SCFFpOVGTM1qc2Juxr8TaTKYHOpF7yUIxktbR1cHnZ6jGahnQAKMiDkGZM4WErIEbhz0d4dXj97oYZF9LB16/btnZOhcnG/JFFa4vy2LRAzm45S4XzXuvsOQEBi8ntIB4Cg0bNOHDWc/glYR6mXBQTOuTsmB/OgtpQiVVY9H9pFpdEtGzj8J4KuFwOTZncE9bOLflUumo1GEqWELaOlEoDLc2Waq5hta5VjAuOuhVZSJsBccEQ6RLyxdeeEZ6JtIHWXIcQIDAQAB";
        
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
             public void onIabSetupFinished(IabResult result) {
                 if (!result.isSuccess()) {
                	 Log.e("setup error~!!!!","setup error~!!!!!!");
                 }
                 else
                 {
                	 Log.e("setup success~!!!!","setup success~!!!");
                	 
                	 // Clears purchases left unconsumed from an earlier session, so the same
                	 // product can be bought again.
                	 AlreadyPurchaseItems();
                 }
             }
          });
        
        
         
    }
    

    
    public void buy(String productID)
    {
    	try
    	{
    		// Developer payload of user index, an underscore and epoch seconds; user 42 at
    		// 1,000,000 ms gives "42_1000".
    		String token = m_oConnector.getUserIdx().toString() + "_" + System.currentTimeMillis()/1000;
        	Log.e("token",token);
        	// API version 3 with product type "inapp".
        	Bundle buyIntentBundle = mService.getBuyIntent(3, this.getPackageName(),   
        			productID, "inapp", token );
        	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	       
        	if(pendingIntent != null) {   
        		// Request code 1001 must match the check in onActivityResult, or the result is
        		// treated as a failure.
        		startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));  
        	}
        	else {
        		// No PendingIntent means the billing service refused to start a purchase.
        		Log.e("결제오류","결제가 되지 않았습니다.");
        	}
    	}
    	catch(Exception e)
    	{
    		// Any failure, including a null mService or user index, is only logged and the user
    		// sees nothing.
    		e.printStackTrace();
    	}
   
    }
    
    @Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.e("requestCode",""+requestCode);
	    Log.e("resultCode",""+resultCode);
	    
	    


		// Wrong request code, cancelled result and a true return from mHelper.handleActivityResult
		// each end in the same buy_failed toast.
		if(requestCode == 1001) {
			if ( resultCode == Activity.RESULT_OK ) {
				// Consumes owned purchases before crediting coins, so the product can be bought
				// again.
				AlreadyPurchaseItems();
				if(mHelper.handleActivityResult(requestCode, resultCode, data) == false)  
				{
					super.onActivityResult(requestCode, resultCode, data);
					// Credits the amount in cost on the server, then shows a completion dialog
					// whose dismiss listener does nothing.
					insertUserCoin();
					
					AlertDlg dlg = new AlertDlg(this, getResources().getString(R.string.item_buy_completed));
		 			
		 			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

		 				@Override
		 				public void onDismiss(DialogInterface dialog) {

		 				}
		 			});
		 			
		 			dlg.show();
			
					
				}
				else 
				{
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.buy_failed), 
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), 
						getResources().getString(R.string.buy_failed), 
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.buy_failed), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the server to record an item for the current user; on result "0" it stores the returned
	 * end date under "free" in shared preferences.
	 */
	public void insertUserItem()
	{
		Connector oConnector = getConnector(this);
		
		Log.e(TAG, "ansim.insertUserItem");
		
		Object[] aParams = new Object[] 
		{ 
				m_oConnector.getUserIdx()
		};
		
		Connector.Callback callback = new Connector.Callback()
    	{
			@SuppressWarnings("unchecked")
			@Override
    		public void callFinished(Object obj)
    		{
				SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew",0);
                SharedPreferences.Editor editor = pref.edit();
                
				// The server reply must be a map with "result" and "itemenddate" keys.
				Map<String, Object> mr = (Map<String, Object>)obj;
        		final String res = (String) mr.get("result");
        		String itemEndDate = (String) mr.get("itemenddate");
        		
        		
        		
        		try
    			{
        			// A missing "result" throws here and lands in the catch, which shows
        			// buy_failed.
        			if(res.equals("0"))
        			{
        				Log.e(TAG, "success.insertUserItem");
        				editor.putString("free",itemEndDate);
    					// commit() writes the preference synchronously before the callback
    					// returns.
    					editor.commit();
        			}
    			}
        		catch(Exception e)
    			{
        			Toast.makeText(getApplicationContext(),
                			getResources().getString(R.string.buy_failed),
                			Toast.LENGTH_LONG).show();
        			
        			Log.e(TAG, "fail.insertUserItem");
    			}
    		}
    	};		
    	
		oConnector.execAsyncMethod("ansim.insertUserItem", aParams, callback, this, true);
	}
	
	public void insertUserCoin()
	{
		Connector oConnector = getConnector(this);
		
		Log.e(TAG, "ansim.insertUserCoin");
		
		// Parameters in server order: user index, coin amount from cost, and the count 1.
		Object[] aParams = new Object[] 
		{ 
				m_oConnector.getUserIdx(),
				cost,
				1
		};
		
		Connector.Callback callback = new Connector.Callback()
    	{
			@Override
    		public void callFinished(Object obj)
    		{
				String res = (String) obj;
        		
        		try
    			{
        			// Only "0" shows the success toast; any other string is ignored, and a null
        			// reply falls to the catch with buy_failed.
        			if(res.equals("0"))
        			{
        				Log.e(TAG, "success.insertUserCoin");
        				Toast.makeText(getApplicationContext(),
                    			getResources().getString(R.string.buy_coin_success),
                    			Toast.LENGTH_LONG).show();
        			}
    			}
        		catch(Exception e)
    			{
        			Toast.makeText(getApplicationContext(),
                			getResources().getString(R.string.buy_failed),
                			Toast.LENGTH_LONG).show();
        			
        			Log.e(TAG, "fail.insertUserCoin");
    			}
    		}
    	};		
    	
		oConnector.execAsyncMethod("ansim.insertUserCoin", aParams, callback, this, true);
	}
    
    
    ServiceConnection mServiceConn = new ServiceConnection() {
    	   @Override
    	   public void onServiceDisconnected(ComponentName name) {
    	       mService = null;
    	   }

    	   @Override
    	   public void onServiceConnected(ComponentName name, 
    	                                  IBinder service) {
    	       // Wraps the binder so the buy and consume calls can reach the billing service.
    	       mService = IInAppBillingService.Stub.asInterface(service);
    	   }
    };
    
    public void AlreadyPurchaseItems()
    {
    	 Bundle ownedItems;
         
         try {
			 // 이미 구입했으나 release되지 않은 제품을 검색해서 consume 함
			 ownedItems = mService.getPurchases(3, getPackageName(), "inapp",null); 
			 
			 int response = ownedItems.getInt("RESPONSE_CODE");
	         // Response code 0 means the query succeeded; any other code skips consuming.
	         if (response == 0) {
	        	 ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");    
				 String[] tokens = new String[purchaseDataList.size()];
				 for (int i = 0; i < purchaseDataList.size(); ++i) {
					 String purchaseData = purchaseDataList.get(i);  
					 // Each purchase record is JSON, and its purchaseToken is what consumePurchase
					 // needs.
					 tokens[i] = new JSONObject(purchaseData).getString("purchaseToken");
					 // 갖고 있는 토큰을 다 소비됨을 알려 버린다.
					 mService.consumePurchase(3, getPackageName(), tokens[i]);	
				 }
	         }
         } catch (Exception e1) {
		  // A failed parse or consume stops the loop, so later purchases stay unconsumed until the
		  // next sweep.
		  e1.printStackTrace();
         }
    }

    public void getUserPoint()
	{
		Log.e(TAG, "ansim.getUserPoint");
		
		Object[] aParams = new Object[] 
		{ 
				m_oConnector.getUserIdx()
		};
		
		m_oConnector.execAsyncMethod("ansim.getUserPoint", aParams, new Connector.Callback()
    	{
        	@Override
    		public void callFinished(Object obj)
    		{
        		try
        		{
        			String strRes = (String)obj;
        			
        			TextView txtBalancePoint = (TextView)findViewById(R.id.txtBalancePoint);
        			// The server's reply string is placed into the balance_point_is format; any
        			// error leaves the text unchanged.
        			String point = String.format(getResources().getString(R.string.balance_point_is), strRes);
        			txtBalancePoint.setText(point);
        		}
        		catch(Exception e)
        		{
        			
        		}
        		
    		}
    	}, this, false);
		
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mServiceConn != null) {
        	// Releases the billing bind made in onCreate.
        	unbindService(mServiceConn);
        }
    }
    
    @Override
	public void onBackPressed() {        
		Intent intent = new Intent(this, Setting2Activity.class);
		startActivity(intent);
		overridePendingTransition(0, 0); // 기존 화면 전환 효과가 적용되지 않도록 처리
		// Finishing keeps the shop off the back stack, so returning from the settings screen does
		// not reopen it.
		finish();
	}

}
