package com.brilalor.cloveservnew.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

/**
 * Sets up Google Play in-app billing (API version 3): binds the billing service of the Play Store
 * and asks whether in-app items are supported. The purchase flows are launched by the callers
 * themselves, so this helper launches none.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	
	public static final String ITEM_TYPE_INAPP = "inapp";
	
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	
	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	
	/**
	 * Called when the setup ends, successfully or not.
	 */
	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}
	
	/**
	 * @param base64PublicKey the app's license key; it only serves to verify purchase signatures,
	 *        and this helper verifies none since it launches no purchase.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
	}
	
	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}
	
	/**
	 * Binds the billing service and reports through the listener: success when it is bound and
	 * supports in-app items, failure otherwise. When no billing service can be bound the failure is
	 * reported at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				mService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				logDebug("Billing service connected.");
				mService = (service == null) ? null : IInAppBillingService.Stub.asInterface(service);
				if( mService == null )
				{
					finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				
				String packageName = mContext.getPackageName();
				try
				{
					int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
					if( response != BILLING_RESPONSE_RESULT_OK )
					{
						finishSetup(listener, new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				}
				catch( RemoteException e )
				{
					finishSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				
				finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if( services == null || services.isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE) )
		{
			finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}
	
	/**
	 * Handles the result of a purchase flow launched by this helper. It launches none, so every
	 * result belongs to the caller: always false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
	
	void finishSetup(OnIabSetupFinishedListener listener, IabResult result)
	{
		logDebug(result.toString());
		if( listener != null )
			listener.onIabSetupFinished(result);
	}
	
	void logDebug(String msg)
	{
		if( mDebugLog )
			Log.d(mDebugTag, msg);
	}
}
