/*
 * Shows the parent-side home screen, with location requests to child devices and a paid service
 * item. onCreate loads members from the local database, fetches the item end date and binds the
 * in-app billing service. It also sets up IabHelper, and when setup succeeds it consumes any owned
 * purchases. The request-location button works only while checkVersion and checkItem pass: it
 * restarts the child service, lists members, then sends requestLocation for the chosen one. When
 * checkItem finds the paid period over, it offers buy, which returns through onActivityResult with
 * code 1001. There the purchase is consumed and insertUserItem stores the new end time in the
 * "free" preference that checkItem reads.
 */
package com.brilalor.cloveservnew;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.brilalor.cloveservnew.billing.IabHelper;
import com.brilalor.cloveservnew.billing.IabResult;
import com.brilalor.cloveservnew.dialog.AlertDlg;
import com.brilalor.cloveservnew.dialog.ChildListRequestLocationDlg;
import com.brilalor.cloveservnew.dialog.ConfirmDlg2;
import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.kakao.KakaoLink;
import com.kakao.KakaoTalkLinkMessageBuilder;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class Home2Activity extends BaseActivity implements View.OnClickListener {
	/**
	 * Filled once by loadData in onCreate and handed to the child-list dialog; it is not reloaded
	 * on resume.
	 */
	ArrayList<MemberData>mListData;
	
	/**
	 * Null until onServiceConnected runs after the asynchronous bind, and again after a
	 * disconnect; AlreadyPurchaseItems and buy both call through it.
	 */
	IInAppBillingService mService;

    IabHelper mHelper;
    
    ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
	/**
	 * Message 0, posted at the end of onCreate, defers getPopupNotice until creation work on the
	 * main looper is done.
	 */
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
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.home2);
        initStrictMode();
        setTab(1);
        
        findViewById(R.id.btnKakaotalk).setOnClickListener(this);
  		findViewById(R.id.btnRequestChildLocation).setOnClickListener(this);
  		
  		findViewById(R.id.layoutData).setVisibility(View.GONE);
        
        getItemEndDate();
        
        loadData();
        
        //채팅하기 버튼으로 activity 진입한 경우.
        boolean isChat = getIntent().getBooleanExtra("chat", false);
        
		if (isChat){
			Intent intent = new Intent(this, ChatActivity.class);
			startActivity(intent);						
			overridePendingTransition(0, 0);	
        }
        
	   // BIND_AUTO_CREATE starts the billing service if needed; the binder arrives later in
	   // mServiceConn, not before bindService returns.
	   bindService(new 
	      Intent("com.android.vending.billing.InAppBillingService.BIND"),
	      mServiceConn, Context.BIND_AUTO_CREATE);
	   
       //인앱 결재 시작    
       String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
       // Create the helper, passing it our context and the public key to verify signatures with

       
       mHelper = new IabHelper(this, base64EncodedPublicKey);
       
       mHelper.enableDebugLogging(true);
       
       
       // Setup finishes asynchronously; only on success are owned items consumed, through
       // mService, which is bound separately from the helper.
       mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    @Override
    public void onIabSetupFinished(IabResult result) {
               //result: success, fail
               if (!result.isSuccess()) {
                   Log.e("setup error~!!!!", "setup error~!!!!!!");
               }
               else{
                   Log.e("setup success~!!!!", "setup success~!!!");
                   //구매한 아이템 소진.
                   AlreadyPurchaseItems();
               }
           }
       });   
       
       //인앱 결재 끝
       mhandler.sendEmptyMessage(0);
    }
    
    /**
     * Opens the database only for the single member-list read and closes it right after.
     */
    private void loadData() {
    	DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();
		mListData = dbAdapter.getMemberList();
		dbAdapter.close();
    }
    
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnKakaotalk) {
			try {        
				// Shares a text message through KakaoTalk; any failure in the library calls is
				// only printed.
				KakaoLink kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
				KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
				
				String strMessage = "[" + getResources().getString(R.string.app_name) + "] \n" + getResources().getString(R.string.kakao_msg_1) + " \n \n " 
						+ getResources().getString(R.string.kakao_msg_2) + ": \n " + " https://play.google.com/store/apps/details?id=com.brilalor.cloveservnew" + " \n \n "
						+ getResources().getString(R.string.kakao_msg_3) + ": \n " + getResources().getString(R.string.kakao_msg_5);
				kakaoTalkLinkMessageBuilder.addText(strMessage);
				kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(v.getId() == R.id.btnRequestChildLocation) {
			//자식 아이디가 있는경우.
			//-자식아이디 리스트를 보여주고
			//-아이디를 선택하면
			//서버로 해당 아이디의 단말로 OS Push
			
			//자식 아이디가 없는 경우.
			//-아무 동작하지 않음.
			
			// 사용 가능 여부 체크.
	        if(checkVersion() && checkItem()) {
		   		//재실행
	        	restartChildService();
 
	        	//자식 계정 리스트를 보여준다.
	       		ChildListRequestLocationDlg dlg = new ChildListRequestLocationDlg(Home2Activity.this, mListData);
	       		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						ChildListRequestLocationDlg _dlg = (ChildListRequestLocationDlg)dialog;
						// A negative mSelMemberIdx means nothing was chosen; 0 stands for the
						// logged-in user, and any other value is sent as the user index itself.
						if(_dlg.mSelMemberIdx >= 0) {
							if(_dlg.mSelMemberIdx == 0) {
								requestLocation(m_oConnector.getUserIdx().intValue());
							}
							else {
								requestLocation(_dlg.mSelMemberIdx);
							}
					    	
						}
					}
				});
	       		dlg.show();
	        }
		}
	}

    
	//자식아이디로 위치정보 요청 시작.
	private void requestLocation(long useridx) {
		//관련 변수 저장.
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		// Stored in seconds, not milliseconds, e.g. 1000500 ms is saved as 1000.
		editor.putLong("lastRequestLocationTime", System.currentTimeMillis() / 1000);
		// Set before the server call and not reset in the callback, so it stays 1 whatever the
		// reply is.
		editor.putInt("requestingLocationYn", 1);
		editor.commit();
		
		Log.e(TAG, "ansim.requestChildLocation");
		// The long index is narrowed to int for the server call.
		Object[] aParams = {(int)useridx}; //회원번호
               
		m_oConnector.execAsyncMethod("ansim.requestLocation", aParams, new Connector.Callback(){
   		
   		@Override
			public void callFinished(Object result) {
				String strRes = (String)result;
				// Reply "1" shows the child-agreement notice; "0" shows completion and a toast
				// when that alert closes; any other reply shows nothing.
				if(strRes.equals("1")) {
					AlertDlg dlg = new AlertDlg(Home2Activity.this, getResources().getString(R.string.check_child_agree_locdir));
	        		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        			
	        			@Override
	        			public void onDismiss(DialogInterface dialog) {
	                	}
	        		});
	        		dlg.show();
				}
				else if(strRes.equals("0")) {
					AlertDlg dlg = new AlertDlg(Home2Activity.this, getResources().getString(R.string.request_location_complete));
	        		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        			
	        			@Override
	        			public void onDismiss(DialogInterface dialog) {
	        				Toast.makeText(getApplicationContext(), getResources().getString(R.string.request_location_complete_1), Toast.LENGTH_LONG).show();
	                	}
	        		});
	        		dlg.show();
				}
			}
	   		
   		}, this, true);
	}
    
	/**
	 * Asks for owned in-app items with billing API version 3 and a null continuation token, so
	 * only the first page of results is read.
	 */
	public void AlreadyPurchaseItems() {
		   try {
		       Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
		       int response = ownedItems.getInt("RESPONSE_CODE");
		       
		       // RESPONSE_CODE 0 is the billing success code; on any other code nothing is
		       // consumed.
		       if (response == 0) {
		           ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		           String[] tokens = new String[purchaseDataList.size()];
		           for (int i = 0; i < purchaseDataList.size(); ++i) {
		        	   String purchaseData = purchaseDataList.get(i);
		               tokens[i] = new JSONObject(purchaseData).getString("purchaseToken");   
		               // Consuming each owned item lets the same product be bought again later.
		               mService.consumePurchase(3, getPackageName(), tokens[i]); //결재한 아이템 소모.
		           }
		       }
		   } catch (Exception e) {
		       e.printStackTrace();
		   }
	}
	
    public void buy(String item){
    	   try {
    		   // The developer payload is user index, underscore and epoch seconds, e.g. user 42
    		   // at 1000 s gives "42_1000".
    		   String buyToken= m_oConnector.getUserIdx().toString() + "_" + System.currentTimeMillis() / 1000L;
    		    Log.e("token",buyToken);
    		    Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), item, "inapp", buyToken);
    		    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
    		    Log.e("pendingIntent",""+pendingIntent);
    		    if(pendingIntent!=null){
    		      // Request code 1001 is what onActivityResult checks; the three zeros are the
    		      // fill-in flags mask, flag values and extra flags.
    		      startIntentSenderForResult(pendingIntent.getIntentSender(),
    		         1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
    		         Integer.valueOf(0));	//request code 1001, 1001이 들어가게 된다.
    		   }
    		   else{
    			 Log.e("결제오류", "결제가 되지 않았습니다.");
    		   }
    		}    
    		catch (Exception e) {
    		   e.printStackTrace();
    		}	
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.e("requestCode",""+requestCode);
    	Log.e("resultCode",""+resultCode);

    	// Any request code other than 1001 is reported as a failed purchase.
    	if (requestCode == 1001) {//구매 요청
    		if (resultCode == RESULT_OK) { //구매성공
    			// Owned items are consumed before the helper sees the result.
    			AlreadyPurchaseItems();
    			// Updating the server and showing the success popup happen only when
    			// mHelper.handleActivityResult returns false; when it returns true, buy_failed is
    			// shown.
    			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
    				super.onActivityResult(requestCode, resultCode, data);
    				//구매 성공시, 서버에 갱신.
	                insertUserItem();
	                
	                //구매 성공시, 팝업을 보여준다.
	                AlertDlg dlg = new AlertDlg(Home2Activity.this, getResources().getString(R.string.item_buy_completed));
	        		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        			
	        			@Override
	        			public void onDismiss(DialogInterface dialog) {
	                	}
	        		});
	        		dlg.show();
	                
    			} else {//구매실패
    				Toast.makeText(getApplicationContext(),getResources().getString(R.string.buy_failed),Toast.LENGTH_LONG).show();
    			}
    		}
    		else {//오류
    			Toast.makeText(getApplicationContext(),getResources().getString(R.string.buy_failed),Toast.LENGTH_LONG).show();
    		}
	    }
    	else { //1001이 아닌 경우는, 오류
    		Toast.makeText(getApplicationContext(),getResources().getString(R.string.buy_failed),Toast.LENGTH_LONG).show();
    	}
	}
    
    /**
     * Returns true only while the current epoch second is not past the stored "free" value, e.g.
     * now 1000 with free 900 shows the purchase offer and returns false; at equality it still
     * returns true.
     */
    public boolean checkItem() {
    	boolean bFlag = false;
    	long currentSec = System.currentTimeMillis() / 1000;	
    	if(currentSec > Long.parseLong(getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE).getString("free", ""))) {
    		//재구매를 권유한다.
    		ConfirmDlg2 dlg = new ConfirmDlg2(this, getResources().getString(R.string.confirm_google_billing));
    		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				ConfirmDlg2 _dlg = (ConfirmDlg2)dialog;
                	if(_dlg.mIsDirty) {
                		// Buying runs asynchronously, so the click that showed this offer never
                		// reaches the location request; the user must tap again after purchasing.
                		buy("30days_service_item");
                	}
    			}
    		});
    		dlg.show();
    	}
    	else {
    		bFlag = true;
    	}
    	
    	return bFlag;
    }
    
    public void insertUserItem() {
    	// A separately obtained Connector sends the call, while the user index is taken from
    	// m_oConnector.
    	Connector oConnector = this.getConnector(this);
 		String TARGET_METHOD = "ansim.insertUserItem";
 		Log.e(TAG, TARGET_METHOD);
 		Object[] aParams  = {m_oConnector.getUserIdx()};
 		
 		Connector.Callback callback = new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				
				// The reply is read as a map; its itemenddate becomes the new "free" value that
				// checkItem compares against.
				Map<String, Object> map =(Map)result;
				String res = (String)map.get("result");
				String itemEndDate = (String)map.get("itemenddate");
				// Only the comparison is guarded; a missing result entry throws here and shows
				// buy_failed, while a non-"0" result stores nothing and shows no message.
				try {
					if(res.equals("0")) {
						Log.e(TAG, "success." + "insertUserItem");
						
						editor.putString("free", itemEndDate);
						editor.commit();
					}
				}
				catch(Exception e) {
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.buy_failed),Toast.LENGTH_LONG).show();
					Log.e(TAG, "fail." + "insertUserItem");
					return;
				}
			}
		};
		
 		oConnector.execAsyncMethod (TARGET_METHOD, aParams, callback, this, true);
    }
   
    @Override
    public void onDestroy() {
       super.onDestroy();
       // Unbinds the billing connection that onCreate bound.
       if (mServiceConn != null) {
          unbindService(mServiceConn);
       }
   }
}
