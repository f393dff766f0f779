/*
 * Shows two on/off alert options as checkbox images and keeps them in step with the server. On
 * create, the current flags are fetched and drawn. A tap puts the flipped value into the temp
 * fields and sends both flags; only a reply of "0" copies the temps into the shown flags and
 * redraws them. The back key and the previous button both return to Setting1Activity without a
 * transition animation and close this screen.
 */
package com.brilalor.cloveservnew;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.brilalor.cloveservnew.utils.Connector;

import java.util.Map;

public class AlarmSettingActivity  extends BaseActivity implements OnClickListener
{
	/**
	 * Flags as last confirmed by the server: 1 draws a checked box, any other value an empty one.
	 */
	int isCLoveChk = 0;
	int isTextChk = 0;
	
	/**
	 * Values carried by a pending update request; they become the confirmed flags only after a
	 * successful reply.
	 */
	int tempCLoveChk = 0;
	int tempTextChk = 0;
	
	ImageView mImgClove, mImgText;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.alarmsetting);
        
        setTab(5);
        
        findViewById(R.id.btnPrev).setOnClickListener(this);
        
        mImgClove = (ImageView)findViewById(R.id.imgCLoveTalk);
        mImgText = (ImageView)findViewById(R.id.imgText);
        
        findViewById(R.id.txtCLoveTalk).setOnClickListener(this);
        findViewById(R.id.txtText).setOnClickListener(this);
        mImgClove.setOnClickListener(this);
        mImgText.setOnClickListener(this);
        
        getAlarmInfo();
    }
    
    private void showCheck(){
    	if(isCLoveChk == 1)
    		mImgClove.setImageResource(R.drawable.checkbox_checked);
    	else
    		mImgClove.setImageResource(R.drawable.checkbox);

    	if(isTextChk == 1)
    		mImgText.setImageResource(R.drawable.checkbox_checked);
    	else
    		mImgText.setImageResource(R.drawable.checkbox);
    }
    
    @Override
	public void onBackPressed() {
		Intent intent = new Intent(this, Setting1Activity.class);
		startActivity(intent);
		overridePendingTransition(0,0);
		finish();
    }

	@Override
	public void onClick(View v) {
        if(v.getId() == R.id.btnPrev){
			Intent intent = new Intent(this, Setting1Activity.class);
			startActivity(intent);
			overridePendingTransition(0,0);
			finish();
        }else if(v.getId() == R.id.txtCLoveTalk || v.getId() == R.id.imgCLoveTalk){
        	// Flip only the tapped option and copy the other one unchanged, so the request always
        	// carries both. For example, with confirmed values 1 and 0, a tap here sends 0 and 0.
        	if(isCLoveChk == 1)
        		tempCLoveChk = 0;
        	else
        		tempCLoveChk = 1;
        	
        	tempTextChk = isTextChk;
        	
        	setAlarmInfo();
        }else if(v.getId() == R.id.txtText || v.getId() == R.id.imgText){
        	if(isTextChk == 1)
        		tempTextChk = 0;
        	else
        		tempTextChk = 1;
        	
        	tempCLoveChk = isCLoveChk;
        	
        	setAlarmInfo();
        }
	}

    private void getAlarmInfo(){
		Object[] oParam = new Object[] { m_oConnector.getUserIdx() };

		Log.d(TAG, "starting ansim.getAlertInfo");

		m_oConnector.execAsyncMethod("ansim.getAlertInfo", oParam, new Connector.Callback() {
			@Override
			public void callFinished(Object result)
			{
				Map<String, Object> mapItem = (Map<String, Object>)result;
				String chkCLoveTalk = (String) mapItem.get("AlertCLove");
				String chkText = (String) mapItem.get("AlertSms");
				
				try{
					// If either string is null or not an integer, the exception is swallowed and
					// the checkboxes are not redrawn.
					isCLoveChk = Integer.parseInt(chkCLoveTalk);
					isTextChk = Integer.parseInt(chkText);
					
					showCheck();
				}catch(Exception e){
					
				}
			}
		}, this, true);
	}
    
    private void setAlarmInfo(){
		Object[] oParam = new Object[] { m_oConnector.getUserIdx(), tempCLoveChk, tempTextChk };

		Log.d(TAG, "starting ansim.setAlertInfo");

		m_oConnector.execAsyncMethod("ansim.setAlertInfo", oParam, new Connector.Callback() {
			@Override
			public void callFinished(Object result)
			{
				String res = (String)result;

				// Any reply other than "0" leaves the confirmed flags and their images as they
				// were, discarding the temp values.
				if(res.equals("0")){
					isCLoveChk = tempCLoveChk;
					isTextChk = tempTextChk;
					
					showCheck();
				}
			}
		}, this, true);
	}

}
