/*
 * Lets the parent buy 1 to 3 months of service through Play in-app billing and records them with
 * the server. onCreate shows the stored end date and binds the billing service, and mServiceConn
 * keeps mService set while bound. A confirmed button stores the month count in mMonths and calls
 * buy. The purchase returns to onActivityResult with request code 1001. On success owned items are
 * consumed, and insertUserItem calls the server once per month, chaining each call from the
 * previous reply.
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
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.brilalor.cloveservnew.dialog.AlertDlg;
import com.brilalor.cloveservnew.dialog.ConfirmDlg;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.GlobalConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends the paid period by buying one of GlobalConstant's service items (1, 2 or 3 months) from
 * Google Play, as Setting2Activity buys: the billing service bound through the BIND intent,
 * getBuyIntent, startIntentSenderForResult, and on RESULT_OK ansim.insertUserItem (once per month,
 * each call adds 30 days).
 */
public class ServiceExtensionActivity extends BaseActivity implements View.OnClickListener {

	IInAppBillingService mService;
	/**
	 * Set by confirmBuy before buy and read in onActivityResult, so it carries the chosen count
	 * across the purchase screen; 0 until a purchase is confirmed.
	 */
	int mMonths = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_extension);
		
		setTab(5);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
		findViewById(R.id.btnExtension1).setOnClickListener(this);
		findViewById(R.id.btnExtension2).setOnClickListener(this);
		findViewById(R.id.btnExtension3).setOnClickListener(this);
		
		showEndDate();
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// explicit, as newer systems refuse implicit service intents
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	@SuppressLint("SimpleDateFormat")
	private void showEndDate() {
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		String date = "";
		try {
			// "free" holds seconds since the epoch as a string and is multiplied by 1000 for Date.
			// A value that does not parse leaves the date empty in the message.
			date = new SimpleDateFormat(GlobalConstant.DATE_ONLY_FORMAT).format(new Date(Long.parseLong(pref.getString("free", "0")) * 1000L));
		}
		catch (Exception e) {
		}
		((TextView) findViewById(R.id.txtEnddate)).setText(String.format(getResources().getString(R.string.item_shop_enddate), date));
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnPrev) {
			onBackPressed();
		}
		else if (v.getId() == R.id.btnExtension1) {
			confirmBuy(GlobalConstant.ITEMID_FREE_30DAYS, 1);
		}
		else if (v.getId() == R.id.btnExtension2) {
			confirmBuy(GlobalConstant.ITEMID_FREE_60DAYS, 2);
		}
		else if (v.getId() == R.id.btnExtension3) {
			confirmBuy(GlobalConstant.ITEMID_FREE_90DAYS, 3);
		}
	}
	
	private void confirmBuy(final String item, final int months) {
		ConfirmDlg dlg = new ConfirmDlg(this, getResources().getString(R.string.confirm_extend_service));
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Only a confirmed dialog sets mMonths and buys; any other dismissal changes
				// nothing.
				if (((ConfirmDlg) dialog).mIsDirty) {
					mMonths = months;
					buy(item);
				}
			}
		});
		dlg.show();
	}
	
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the billing service goes away; it is also null until onServiceConnected
			// has run.
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	/**
	 * Consumes each owned in-app item with billing API version 3 so the same product can be bought
	 * again. A non-zero response code consumes nothing, and an exception stops at that item.
	 */
	public void AlreadyPurchaseItems() {
		try {
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			
			if (ownedItems.getInt("RESPONSE_CODE") == 0) {
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String token = new JSONObject(purchaseDataList.get(i)).getString("purchaseToken");
					mService.consumePurchase(3, getPackageName(), token);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void buy(String item) {
		try {
			// The payload is the user idx and the current Unix seconds, e.g. user 12 at 1700000000
			// gives "12_1700000000".
			String buyToken = m_oConnector.getUserIdx().toString() + "_" + (System.currentTimeMillis() / 1000);
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), item, "inapp", buyToken);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if (pendingIntent != null) {
				// 1001 is the request code onActivityResult checks; the fill-in intent is empty
				// and the flag arguments are 0.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
				return;
			}
			Log.e(TAG, "getBuyIntent gave no BUY_INTENT");
		}
		catch (Exception e) {
			// no billing service bound
			e.printStackTrace();
		}
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other outcome, including a cancelled purchase or another request code, shows the
		// failure toast and records nothing.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			// Items are consumed before the server records the months; mMonths is e.g. 3 after the
			// third button.
			AlreadyPurchaseItems();
			insertUserItem(mMonths);
		}
		else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), Toast.LENGTH_LONG).show();
		}
	}
	
	/** Calls ansim.insertUserItem `left` times, each adding 30 days, storing the new end as "free". */
	public void insertUserItem(final int left) {
		Log.e(TAG, "ansim.insertUserItem");
		Object[] aParams = {m_oConnector.getUserIdx()};
		
		m_oConnector.execAsyncMethod("ansim.insertUserItem", aParams, new Connector.Callback() {
			@SuppressWarnings("unchecked")
			@Override
			public void callFinished(Object result) {
				try {
					Map<String, Object> map = (Map<String, Object>) result;
					// A reply that is not a map or has no "result" string throws and reaches
					// callFailed, the same as a non-"0" result.
					if (((String) map.get("result")).equals("0")) {
						Log.e(TAG, "success.insertUserItem");
						SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("free", (String) map.get("itemenddate"));
						editor.commit();
						
						// Each success stores the new end before the next call, e.g. left 3 makes
						// three calls and only the last refreshes the date and shows the dialog. A
						// failure midway stops the chain and keeps the end already stored.
						if (left > 1) {
							insertUserItem(left - 1);
						}
						else {
							showEndDate();
							new AlertDlg(ServiceExtensionActivity.this, getResources().getString(R.string.extension_succeed)).show();
						}
						return;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				callFailed();
			}
			
			@Override
			public void callFailed() {
				Log.e(TAG, "fail.insertUserItem");
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.extension_failed), Toast.LENGTH_LONG).show();
			}
		}, this, true);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, Setting2Activity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Exceptions from unbinding are printed and do not stop the destroy.
			unbindService(mServiceConn);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
