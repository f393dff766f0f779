/*
 * Splash screen that decides how the app starts: with no saved id or password it waits two seconds
 * and opens the login screen; otherwise it signs in with the saved credentials. A successful
 * sign-in runs a chain of asynchronous server calls, each started from the previous callback: an
 * optional registration-id upload, then the parent and sibling lists for a child user or the child
 * list for any other user. Each fetched member is merged into the local member table, rows left
 * unmatched are deleted, and a main screen is chosen. mListMember, mIsChild and mUserType carry
 * state between these steps, and any failed server call simply closes the screen.
 */
package com.brilalor.cloveservnew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.brilalor.cloveservnew.utils.GlobalConstant;

import java.util.ArrayList;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class LogoActivity  extends BaseActivity
{
	/**
	 * Sent as the sender extra of the registration request built in doGCMRegister.
	 */
	private static String PROJECT_ID = "YOUR_PROJECT_ID";
	
	/**
	 * Credentials and phone number used for the sign-in; login overwrites them and writes them
	 * back to preferences only after the server accepts them.
	 */
	String mId, mPasswd, mHp;
	
	/**
	 * Local member rows loaded by loadMemberData; modifyMember marks the rows it matches and
	 * deleteMember removes the unmarked ones, so it must be loaded before either runs.
	 */
	ArrayList<MemberData> mListMember;
	
	/**
	 * Message 0 is the delayed splash timeout posted in onCreate; it opens the login screen.
	 */
	private Handler mhandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				enterLogin();
				}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.logo);
        mIsFinishScreen = false;
        
        Intent intentfinish = new Intent( "finish" );
        sendBroadcast(intentfinish); 
        
        SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", Activity.MODE_PRIVATE);
        
        
        // Registration is requested on every start, whether or not saved credentials exist.
        doGCMRegister();
        
        mId = pref.getString("id", "");
        mPasswd = pref.getString("password", "");

        // Either value being empty (both default to "" when never saved) means no automatic
        // sign-in, so only the delayed handler message leads anywhere.
        if (mId.equals("") || mPasswd.equals(""))
        {
        	// Splash Screen 2초간 유지
        	mhandler.sendEmptyMessageDelayed(0,  2000);
        }
        else
        {
        	// These reads give the same id and password as mId and mPasswd above; hp defaults to
        	// "" when it was never saved.
        	String id = pref.getString("id", "");
        	String pass = pref.getString("password", "");
        	String hp = pref.getString("hp", "");
        	login(id, pass, hp);
        }

    }
   
    /**
     * Starts the C2DM registration service, passing an immutable PendingIntent wrapping an empty
     * Intent as the app extra; no result of the registration is handled in this method.
     */
    public void doGCMRegister()
    {
    	
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra("sender", PROJECT_ID);
        startService(registrationIntent);
    }
    
    @Override
    public void onDestroy()
    {
        // A splash left before its two seconds does not open the login screen afterwards.
        mhandler.removeMessages(0);
        super.onDestroy();
    }
    
    /**
     * Calls ansim.login with id, password and phone in that order. Only a "result" of "5" counts
     * as success; any other or null result, or a useridx or usertype that fails to parse, sends
     * the user to the login screen, while a failed call just closes this screen.
     */
    private void login(String id, String passwd, String hp)
	{
    	  mId = id;
          mPasswd = passwd;
          mHp = hp;
          
          Log.d(TAG, "starting ansim.login");
          Object[] aParams = new Object[3];
  		  aParams[0] = mId;
  		  aParams[1] = mPasswd;
  		  aParams[2] = mHp;
  		  
  		  m_oConnector.execAsyncMethod("ansim.login", aParams, new Connector.Callback() 
  		  {
  		
  			@SuppressWarnings("unchecked")
  			public void callFinished(Object result)
  			{
  				Map<String, Object> map = (Map<String, Object>) result;
  				
  				String res = (String) map.get("result");
                
  				if (res != null && res.equals("5"))
                {
                	String useridx = (String) map.get("useridx");
                	String usertype = (String) map.get("usertype");
             
                	try
                	{
                		int nUserIdx = Integer.parseInt(useridx);
                		int nUserType = Integer.parseInt(usertype);
                		// res is known to be "5" here, so the stored permission is always 5.
                		int nUserPermit = Integer.parseInt(res);
                		
                		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", Activity.MODE_PRIVATE);	
        	            SharedPreferences.Editor editor = pref.edit();
        	            editor.putInt("userpermission", nUserPermit);
        	            editor.putInt("useridx", nUserIdx);
        	            editor.putInt("usertype", nUserType);
        	            editor.putString("id", mId);
        	            editor.putString("password", mPasswd);
        	            editor.putString("hp", mHp);
        	            // commit writes synchronously, so the values are on disk before the member
        	            // sync begins.
        	            editor.commit();
        	            
        	            mUserType = nUserType;
        	            
        	            // User types below 3 are treated as children: for example usertype 2 sets
        	            // mIsChild, which later makes loadMemberData fetch the parent and siblings
        	            // instead of the child list.
        	            if (mUserType < 3)
        	            	mIsChild = true;
        	            else
        	            	mIsChild = false;
        	            
        	            m_oConnector.setUserIdx(nUserIdx);
        	            
        	            // Saved after setUserIdx so the saved connector already holds the new user
        	            // index.
        	            Connector.saveConnector(LogoActivity.this, m_oConnector);
        	            
        	            // With no stored registration id the server update is skipped; otherwise
        	            // the id is sent first and loadMemberData runs from that call's callback.
        	            if (m_oConnector.getGCMRegId() == null || m_oConnector.getGCMRegId().equals(""))
                    		loadMemberData();
                    	else
                    		setGCMRegId(m_oConnector.getGCMRegId());
        	            
                	}catch (Exception e)
                	{
                		enterLogin();
                	}
                }
                else
                {
                	enterLogin();
                }
  			}


			// A failed call closes the splash without opening any other screen; every server call
			// in this class handles failure the same way.
			public void callFailed()
			{
				LogoActivity.this.finish();
				overridePendingTransition(0,0);	
			}
  	     
         },this, false);
		
	    
	}
    
    /**
     * Sends the user index, the constant 1 and the registration id to ansim.setRegisterdIDNew.
     * Whatever the server returns, member loading continues; only a failed call stops the chain.
     */
    public void setGCMRegId(String regId) 
    {
        Object[] aParams = new Object[3];
		aParams[0] = m_oConnector.getUserIdx();
		aParams[1] = 1;
		aParams[2] = regId;
	  	  	
		Log.d(TAG, "starting ansim.setRegisterdIDNew");
	  	m_oConnector.execAsyncMethod("ansim.setRegisterdIDNew", aParams, new Connector.Callback() 
	    {

		    	@Override
		  		public void callFinished(Object result) 
		  		{
		    		loadMemberData();
		    		}

					@Override
		            public void callFailed() 
		            {
		                LogoActivity.this.finish();
		                overridePendingTransition(0,0);	
		            }
	}, this, false);

    }
    
    /**
     * Snapshots the local member table into mListMember, then branches on mIsChild set by login.
     * Both branches end in enterMain.
     */
    private void loadMemberData()
    {
    	// 멤버 로딩 
	    DbAdapter dbAdapter = new DbAdapter(this);
	    dbAdapter.open();
	    mListMember = dbAdapter.getMemberList();
	    dbAdapter.close();	
	    
	    if (mIsChild)
	    	loadParent();
		else
	    	loadChild();
		
    }
    
    /**
     * Reconciles one server member with the local table by idx. A match is updated only when its
     * data changed and is marked with etc = 1 so deleteMember keeps it; no match inserts a new row
     * whose nickname depends on the signed-in user's type.
     */
    private void modifyMember(MemberData mem)
    {
    	for (int i = 0; i < mListMember.size(); i++)
    	{
    		MemberData data = mListMember.get(i);
    		if (data.idx != mem.idx)
    			continue;
    		else
    		{
    			// For the parent (type 0) only a phone change triggers an update, and the locally
    			// stored nickname is kept.
    			if (mem.type == 0)
    			{
    				if (!data.phone.equals(mem.phone))
    				{
    					mem.nickname = data.nickname;
    					DbAdapter dbAdapter = new DbAdapter(this);
    				    dbAdapter.open();
    					dbAdapter.updateMemberData(mem);
    					dbAdapter.close();	
    				}
    			}
    			else
    			{
    				// For other members the stored nickname is compared with the server name, so a
    				// renamed member gets the new name as nickname.
    				if (!data.nickname.equals(mem.name) || !data.phone.equals(mem.phone))
    				{
    					mem.nickname = mem.name;
    					DbAdapter dbAdapter = new DbAdapter(this);
    				    dbAdapter.open();
    					dbAdapter.updateMemberData(mem);
    					dbAdapter.close();	
    				}
    			}
    			data.etc = 1;
    			return;
    		}
    	}
    	
    	DbAdapter dbAdapter = new DbAdapter(this);
	    dbAdapter.open();
	    // Count of existing rows of this type, taken before the insert: with 2 stored children, a
	    // manager who is not a child gets the new one named the slave string followed by 3.
	    int cnt = dbAdapter.getMemberCnt(mem.type);
    	
    	if (mUserType == GlobalConstant.USERTYPE_SLAVE || mUserType == GlobalConstant.USERTYPE_MASTER)	// 가족 관리자로 login 했을 때
		{
			if (mem.type == 0)
				mem.nickname = getResources().getString(R.string.master);
			else
			{
				if (mIsChild)
					mem.nickname = getResources().getString(R.string.master);
				else
					mem.nickname = getResources().getString(R.string.slave) + (cnt + 1);
			}
		}
		else	// 가족 관리자가 아닌 사용자로 login했을 때 
		{
			if (mem.type == 0)
				mem.nickname = getResources().getString(R.string.parent);
			else
			{
				if (mIsChild)
					mem.nickname = mem.name;
				else
					mem.nickname = mem.name;
			}
		}
	    
	    dbAdapter.insertMemberData(mem);
	    dbAdapter.close();
    }
    
    /**
     * Deletes by uid each loaded row whose etc is still 0, meaning no modifyMember call during
     * this sign-in set it to 1. It must run after all server members are processed, as enterMain
     * does.
     */
    private void deleteMember()
    {
    	for (int i = 0; i < mListMember.size(); i++)
    	{
    		MemberData data = mListMember.get(i);
    		if (data.etc == 0)
    		{
    			// 삭제
    			DbAdapter dbAdapter = new DbAdapter(this);
    		    dbAdapter.open();
    		    dbAdapter.deleteMemberData(data.uid);
    		    dbAdapter.close();
    		}
    	}
    }
    
   
    /**
     * Fetches the parent of the current user; unlike the list calls the response is a single map,
     * not an array.
     */
    private void loadParent()
	{
	  	Object[] aParams = new Object[1];
		aParams[0] = m_oConnector.getUserIdx();
	  	
		Log.d(TAG, "starting ansim.getParentInfo");
	  	m_oConnector.execAsyncMethod("ansim.getParentInfo", aParams, new Connector.Callback() 
	    {
	  		
	  		@SuppressWarnings("unchecked")
			public void callFinished(Object result) 
	  		{
	  			Map<String, Object> mapItem = (Map<String, Object>) result;
	  			
	  	 		MemberData parent = new MemberData();

	  			try
	  			{
	  				// If ParentIdx is missing or not numeric, no parent is stored and the sign-in
	  				// goes on to the siblings.
	  				parent.idx = Long.parseLong((String)mapItem.get("ParentIdx"));
	  				parent.name = (String)mapItem.get("Name");
	  				parent.phone =(String)mapItem.get("Phone");
	  				parent.type = 0; // 0은 parent
	  				modifyMember(parent);
	  				 
	  				loadBrother();
	  			}
	  			catch(Exception er)
	  			{
	  				loadBrother();
	  			}
	  		
	  		}

				@Override
	            public void callFailed() 
	            {
	                LogoActivity.this.finish();
	                overridePendingTransition(0,0);	
	            }
		}, this, false);


	}
    
    /**
     * Fetches the children of the current user as an array of maps with ChildIdx, Name and Phone.
     * An entry that fails to parse is skipped silently, and an empty array still reaches
     * enterMain, which then deletes each loaded row whose etc is 0.
     */
    private void loadChild()
	{
	  	Object[] aParams = new Object[1];
		aParams[0] = m_oConnector.getUserIdx();
	  			
	  	Log.d(TAG, "starting ansim.getChildList");
	  	m_oConnector.execAsyncMethod("ansim.getChildList", aParams, new Connector.Callback() 
	    {
	  		
	  		@SuppressWarnings("unchecked")
			public void callFinished(Object result) 
	  		{
	  			Object[] dataArray = (Object[]) result;
	  			
	  			for (int i = 0; i < dataArray.length; i++)
	  			{
	  				Map<String, Object> mapItem = (Map<String, Object>) dataArray[i];
	  				MemberData child = new MemberData();
	  	  			try
	  	  			{
	  	  				child.idx = Long.parseLong((String)mapItem.get("ChildIdx"));
	  	  				child.name = (String)mapItem.get("Name");
	  	  				child.phone =(String)mapItem.get("Phone");
	  	  				child.type = 1;	// 1은 child
	  	  				modifyMember(child);
	  	  				
	  	  			}
	  	  			catch(Exception er)
	  	  			{
	  		  			
	  	  			}
	  			}
	  			
	  	  		enterMain();
	  		}

				@Override
	            public void callFailed() 
	            {
	                LogoActivity.this.finish();
	                overridePendingTransition(0,0);	
	            }
		}, this, false);


	}
    
    /**
     * Same shape as loadChild, but siblings are keyed by UserIdx and stored as type 1, the same
     * type as children.
     */
    private void loadBrother()
	{
	  	Object[] aParams = new Object[1];
		aParams[0] = m_oConnector.getUserIdx();
	  			
	  	Log.d(TAG, "starting ansim.getBrotherList");
	  	m_oConnector.execAsyncMethod("ansim.getBrotherList", aParams, new Connector.Callback() 
	    {
	  		
	  		@SuppressWarnings("unchecked")
			public void callFinished(Object result) 
	  		{
	  			Object[] dataArray = (Object[]) result;
	  			
	  			for (int i = 0; i < dataArray.length; i++)
	  			{
	  				Map<String, Object> mapItem = (Map<String, Object>) dataArray[i];
	  				MemberData brother = new MemberData();
	  	  			try
	  	  			{
	  	  				brother.idx = Long.parseLong((String)mapItem.get("UserIdx"));
	  	  				brother.name = (String)mapItem.get("Name");
	  	  				brother.phone =(String)mapItem.get("Phone");
	  	  				brother.type = 1;	// 1은 child
	  	  				modifyMember(brother);
	  	  				
	  	  			}
	  	  			catch(Exception er)
	  	  			{
	  		  			
	  	  			}
	  			}
	  	  		
	  	  		enterMain();
	  		}

			@Override
            public void callFailed() 
            {
                LogoActivity.this.finish();
                overridePendingTransition(0,0);	
            }
		}, this, false);


	}
    
    /**
     * Removes local members not matched during this sign-in, then picks the next screen from
     * extras of the Intent that launched this activity. A child always goes to Home1Activity;
     * otherwise notice is checked before state, so with both set only notice is passed on, and
     * with neither the map screen opens.
     */
    private void enterMain()
    {
 		// 이부분에 멤버 코드 리스트 질의 후 해당되지 않으면 db에서 멤버 데이터 삭제
 		 
 		deleteMember();
 		
 		 DbAdapter dbAdapter = new DbAdapter(this);
 		 dbAdapter.open();
 		 dbAdapter.close();
    	
    	// 자녀/부모로 분기
 		
	    boolean isChat    = getIntent().getBooleanExtra("chat", false);
	    boolean isNotice = getIntent().getBooleanExtra("notice", false);
	    boolean isState  = getIntent().getBooleanExtra("state", false);
	    
	    if (mIsChild)
        {
	    	Intent intent = new Intent(this, Home1Activity.class);
	        intent.putExtra("chat", isChat);
	        startActivity(intent);
	        
			overridePendingTransition(0, 0);
			finish();
        }
	    else if (isNotice)
	    {
	    	Intent intent = new Intent(this, Setting2Activity.class);
	        intent.putExtra("notice", isNotice);
	        startActivity(intent);
	        
			overridePendingTransition(0, 0);
			finish();
	    }
	    else if (isState)
	    {
	    	Intent intent = new Intent(this, Setting2Activity.class);
	        intent.putExtra("state", isState);
	        startActivity(intent);
	        
			overridePendingTransition(0, 0);
			finish();
	    }
        else
        {
        	Intent intent = new Intent(this, PositionMapActivity.class);
            intent.putExtra("chat", isChat);
            startActivity(intent);
            
    		overridePendingTransition(0, 0);
    		finish();
        }
    }
    
    /**
     * Opens the login screen and closes the splash with no transition animation.
     */
    private void enterLogin()
    {
    	Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        
		finish();
		overridePendingTransition(0,0);
    }
}
