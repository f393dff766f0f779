package com.brilalor.cloveservnew;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Emergency screen. A child user can text the parent by tapping or dial by long press; other users
 * can dial the emergency number by long press.
 */
public class BellActivity extends BaseActivity {
	
	String mTelParent = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bell);
        
        setTab(2);
        
        findViewById(R.id.btnTelParent).setEnabled(false);
        // For a child, loadParent logs an alert and opens the SMS composer as soon as the parent
        // number arrives, so simply opening this screen starts an alert.
        if(mIsChild) {
        	loadParent();
        }

        findViewById(R.id.btnTelParent).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				if(mTelParent != null && !mTelParent.equals("")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mTelParent));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					callParent();
				}
				// Consumed, so the tap handler does not also run when the finger lifts.
				return true;
			}
		});
        findViewById(R.id.btnTelParent).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri smsUri = Uri.parse("sms:" + mTelParent);    
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);    
				sendIntent.putExtra("sms_body", getResources().getString(R.string.sms_comment) );    
				startActivityForResult(sendIntent, 0);
				callParent();
				
			}
		});
        findViewById(R.id.btnTelPolice).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				// A child user never reaches the emergency number from here; the button is also
				// disabled for children below.
				if(!mIsChild) {
					String telNum = getResources().getString(R.string.emergency_number);
					if(telNum != null && !telNum.equals("")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+telNum));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					
				}
				return false;
			}
		});
        
        
        if(mIsChild) {
        	findViewById(R.id.btnTelPolice).setEnabled(false);

        	// use the first parent member's phone number
        	DbAdapter dbAdapter = new DbAdapter(this);
		    dbAdapter.open();
		    ArrayList<MemberData> list = dbAdapter.getMemberList();
		    for(int i=0; i<list.size(); i++)
		    {
		      MemberData data = list.get(i);
		      // Type 0 marks a parent. The search stops at the first match, and the database is
		      // closed before the early return.
		      if(data.type == 0) {
		    	  mTelParent = data.phone;
		    	  dbAdapter.close();
		    	  return;
		      }
		    }
		    dbAdapter.close();
        }
        else {
        	findViewById(R.id.btnTelParent).setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Logs an alert on the server with this user and the parent number. The reply is not acted on.
     */
    private void callParent() {
    	Object[] aParams =
    		{
    				m_oConnector.getUserIdx(),
    				mTelParent
    		};
    	Log.d(TAG, "starting ansim.insertLogAlert");
		m_oConnector.execAsyncMethod("ansim.insertLogAlert", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				
				try {
					String strRes = (String)result;
					strRes.equals("0");
					
				} catch (Exception e) {
				}
			}
		}, this, true);
    }
    private void loadParent() {
		
		
		Object[] aParams =
			{
					  		m_oConnector.getUserIdx()
			};
			Log.d(TAG, "starting ansim.getParentInfo");

			Connector.Callback callback = new Connector.Callback() {

				@Override
				public void callFinished(Object result) {
					// Expects a map with the parent number under "Phone". Any failure after the
					// cast is swallowed, and no SMS is opened.
					Map<String, Object> mapItem = (Map<String, Object>)result;
						  	MemberData parent = new MemberData();
				  		try {
							
							parent.phone = (String)mapItem.get("Phone");
							mTelParent = parent.phone;
							findViewById(R.id.btnTelParent).setEnabled(true);
							callParent();
							
							Uri smsUri = Uri.parse("sms:" + mTelParent);    
							Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);    
							sendIntent.putExtra("sms_body", getResources().getString(R.string.sms_comment) );    
							startActivityForResult(sendIntent, 0);
						} catch (Exception e) {
						}

					
					
				}
			};
			
			m_oConnector.execAsyncMethod("ansim.getParentInfo", aParams, callback, this, true);
	}
    
    
    
}
