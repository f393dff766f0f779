/*
 * Runs XML-RPC calls on a background thread and delivers each outcome to a Callback on the thread
 * that started the call. execAsyncMethod stores the context and an optional progress dialog in
 * shared fields, then starts an XMLRPCMethod. That thread follows redirects by swapping the shared
 * client, and posts success or failure through a Handler. The user index and GCM registration id
 * sit in an inner record, kept either by Java serialization or by SharedPreferences through
 * saveConnector and restoreConnector.
 */
package com.brilalor.cloveservnew.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.brilalor.cloveservnew.R;
import com.brilalor.cloveservnew.listdata.PassAreaData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCRedirectException;

public class Connector implements java.io.Serializable {
	
	private static final String TAG = "cloveservice Connector";
	
	/**
	 * The base address comes from the cloveserv.server system property, else the built-in default,
	 * and every URL below is fixed from it at class load.
	 */
	public static final String SERVER_IP = System.getProperty("cloveserv.server", "http://server.example/");

	public static final String SERVER_URL = SERVER_IP + "/xmlrpc/";
	public static final String SERVER_UPLOADURL = SERVER_IP + "/xmlrpc/" + "fileupload.php";
	public static final String SERVER_NOTICEURL = SERVER_IP + "mobile/notice.php";
	public static final String SERVER_HELPURL = SERVER_IP + "mobile/help.php";
	public static final String SERVER_GET_MOBILE_SESSION_URL = SERVER_IP + "mobile/get_mobile_session.php";
	public static final String SERVER_CHILD_SETTING_URL = SERVER_IP + "mobile/get_mobile_session.php";

	public static final String MARKET_URL = "market://details?id=com.brilalor.cloveservnew";

	private static final long serialVersionUID = 1L;
	/**
	 * Not transient, so default serialization of Connector carries the two saved values with it.
	 */
	private class LocalDbData implements Serializable
	{
		protected String m_sGCMRegId;
		protected Integer m_iUserIdx;
	}
	
	protected transient Context m_context ;
	protected transient XMLRPCClient m_oClient ;
	protected transient ProgressDialog m_dialogProgress;
	protected int m_iProtocolVer;
	
	protected LocalDbData localData = new LocalDbData();
	
	boolean mFailMsg = true;

	public Connector(String sUsername, String sPwd)
	{
		m_iProtocolVer = 2;
		m_oClient = new XMLRPCClient(URI.create(SERVER_URL));
	}
	
	public Connector()
	{
		m_iProtocolVer = 2;
		m_oClient = new XMLRPCClient(URI.create(SERVER_URL));
	}

	/**
	 * Both methods do nothing by default, so callers override only what they need; either one runs
	 * on the Handler thread of the call.
	 */
	public static class Callback
	{
		public PassAreaData mSelData = null;
		
		public void callFinished(Object result){};
		public void callFailed(){};
	}
	
	/**
	 * Call from a thread with a Looper, normally the UI thread, because the XMLRPCMethod builds
	 * its Handler here and callbacks arrive there. The dialog sits in a shared field, so a newer
	 * call replaces the one an earlier call dismisses. This overload resets mFailMsg to true.
	 */
	public void execAsyncMethod(String sMethod, Object [] aParams, Callback oCallBack, Context context, boolean isDialog) {
		m_context = context;
		mFailMsg = true;
		if (isDialog){
			String sLoading = m_context.getResources().getString(R.string.loading);
			m_dialogProgress = ProgressDialog.show(context, "", sLoading, true, true);
		}
		else
			m_dialogProgress = null;
		(new XMLRPCMethod(sMethod, oCallBack)).call(aParams);
	}

	/**
	 * Same as the overload above, but the caller sets mFailMsg.
	 */
	public void execAsyncMethod(String sMethod, Object [] aParams, Callback oCallBack, Context context, boolean isDialog, boolean isFailMsg) {
		m_context = context;
		mFailMsg = isFailMsg;
		if (isDialog){
			String sLoading = m_context.getResources().getString(R.string.loading);
			m_dialogProgress = ProgressDialog.show(context, "", sLoading, true, true);
		}
		else
			m_dialogProgress = null;
		(new XMLRPCMethod(sMethod, oCallBack)).call(aParams);
	}

	/**
	 * A Thread starts only once, so each call needs a new instance.
	 */
	class XMLRPCMethod extends Thread {
		private String method;
		private Object[] params;
		private Callback callBack;
		private Handler handler;
		private int redirectsCount = 0;
		
		public XMLRPCMethod(String method, Callback callBack) {
			this.method = method;
			this.callBack = callBack;
			handler = new Handler();
		}
		
		public void call() {
			call(null);
		}
		
		public void call(Object[] params) {
			this.params = params;
			start();
		}
		
		public void run() {
			try {
				boolean repeat = true;
				do {
					repeat = false;
					try {
						final long t0 = System.currentTimeMillis();
						final Object result = m_oClient.call(method, params);
						final long t1 = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
								Log.i(TAG, "XML-RPC call took " + (t1 - t0) + "ms");
								if(m_dialogProgress != null)
									m_dialogProgress.dismiss();
								// A Map reply with a non-null error entry counts as a failure.
								if (result instanceof Map && ((Map) result).get("error")!=null)
									callBack.callFailed();
								else
									callBack.callFinished(result);
							}
						});
					}
					catch (XMLRPCRedirectException e) {
						// The count rises before the check, so redirects one to three are followed
						// and the fourth fails the call.
						if (++redirectsCount >= 4)
							throw new Exception("Redirection limit exceeded");
						final String m_sUrl = e.getRedirectUrl();
						Log.i(TAG, "Redirect: " + m_sUrl);
						// The outer client is replaced, so later calls on this Connector also go
						// to the redirect target.
						m_oClient = new XMLRPCClient(URI.create(m_sUrl));
						repeat = true;
					}
				} while (repeat);
				
			}
			catch (final Exception e)
			{
				// Any other exception, including the redirect limit, dismisses the dialog and
				// calls callFailed on the Handler thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "Error: " + e.getMessage());
						if(m_dialogProgress != null)
							m_dialogProgress.dismiss();
						callBack.callFailed();
						if(mFailMsg){
						}
					}
				});
			}
		}
	}
	
	/**
	 * Digests the string's bytes in the platform default charset and writes each of the 16 bytes
	 * as two lowercase hex digits, 32 characters in all; a byte 0x0a becomes 0a. Returns an empty
	 * string if MD5 is unavailable.
	 */
	public String md5(String s) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			String hexString="";
			for(int i=0; i<digest.getDigestLength() ; i++){
				hexString += String.format("%02x", messageDigest[i]);
			}
			return hexString;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public int getProtocolVer(){
		return m_iProtocolVer;	
	}
	public int setProtocolVer(int iNewVer)
	{
		return m_iProtocolVer = iNewVer;	
	}
	
	public String getGCMRegId(){
		return localData.m_sGCMRegId;	
	}
	
	public void setGCMRegId(String sData){
		localData.m_sGCMRegId = sData;	
	}
	
	public Integer getUserIdx(){
		return localData.m_iUserIdx;	
	}
	
	public void setUserIdx(Integer iData){
		localData.m_iUserIdx = iData;	
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}
		
	/**
	 * Transient fields come back null, so the client is rebuilt against SERVER_URL, dropping any
	 * redirect target; context and dialog wait for the next execAsyncMethod.
	 */
	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
		inputStream.defaultReadObject();
		m_oClient = new XMLRPCClient(URI.create(SERVER_URL));
	}
	
	/**
	 * The user index must be non-null, since putInt unboxes it; commit writes synchronously.
	 */
	public static void saveConnector(Context context, Connector oConnector)
	{
		String SHARED_PREFERENCES_NAME = "com.brilalor.cloveservnew";

		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);			
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt("useridx", oConnector.localData.m_iUserIdx);		
		editor.putString("gcmregid", oConnector.localData.m_sGCMRegId);
	    editor.commit();
	}
	
	/**
	 * Returns a new Connector holding the saved values, or 0 and an empty string when none were
	 * saved.
	 */
	public static Connector restoreConnector(Context context)
	{
		String SHARED_PREFERENCES_NAME = "com.brilalor.cloveservnew";

    	SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	
		Connector oConnector = new Connector();
		oConnector.localData.m_iUserIdx = pref.getInt("useridx", 0);
		oConnector.localData.m_sGCMRegId = pref.getString("gcmregid", "");

    	return oConnector;
	}
}
