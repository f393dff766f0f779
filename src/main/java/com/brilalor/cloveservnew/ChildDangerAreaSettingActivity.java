/*
 * Lists a child's danger areas fetched from the server and lets the user switch each area's alert
 * on or off, open an area's details, add areas and delete selected ones. loadPassInfo rebuilds
 * both mLayoutData and mListData from the server reply, and every row view carries its
 * PassAreaData as a tag that the click handlers read instead of indexing mListData. Alert toggles
 * send one request per tap. Batch save and delete instead queue rows in mListSelChks and walk them
 * with mSelNum, starting each async call from the previous call's callback. A successful result
 * from a child screen clears "pass_dirty" and reloads the list.
 */
package com.brilalor.cloveservnew;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalor.cloveservnew.dialog.ConfirmDlg;
import com.brilalor.cloveservnew.listdata.PassAreaData;
import com.brilalor.cloveservnew.utils.Connector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChildDangerAreaSettingActivity extends BaseActivity implements View.OnClickListener{
	LinearLayout mLayoutData;
	long mIdx;
	String mName;
	ImageView mImgClove, mImgText;
	CheckBox mSelCheckBox;
	int isCLoveChk = 0, isTextChk = 0;
	int tempCLoveChk = 0, tempTextChk = 0;
	List<PassAreaData> mListData = new ArrayList<PassAreaData>();
	
	/**
	 * Rows queued for the current batch save or delete; mSelNum is the index of the next row to
	 * send, so both are reset before each new batch.
	 */
	List<View> mListSelChks = new ArrayList<View>();
	int mSelNum = 0;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passareasetting);
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.danger_area);
		
		setTab(5);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnAllSelect).setOnClickListener(this);
		findViewById(R.id.btnSelDelete).setOnClickListener(this);
		findViewById(R.id.btnAdd).setOnClickListener(this);
		
		// Alert changes are sent as soon as each box is toggled, so the batch save button is
		// hidden.
		findViewById(R.id.btnSave).setVisibility(View.GONE);
		
		mLayoutData = (LinearLayout)findViewById(R.id.layoutData);
		
		mName = getIntent().getStringExtra("name");
		// Defaults to 0 when the extra is absent, and is narrowed to int for every server call.
		mIdx = getIntent().getLongExtra("idx", 0);
		
		loadPassInfo();
	}
	private void loadPassInfo()
	{
		Log.d(TAG, "ansim.getDangerAreaList");
		Object[] aParams = new Object[] {(int)mIdx};
		m_oConnector.execAsyncMethod("ansim.getDangerAreaList", aParams, new Connector.Callback(){
			@Override
			public void callFinished(Object result)
			{
				// Clearing first makes a reload after an add or edit replace the rows rather than
				// append to them.
				mLayoutData.removeAllViews();
				mListData.clear();

				Object[] arrayData = (Object[])result;
				LayoutInflater factory = LayoutInflater.from(ChildDangerAreaSettingActivity.this);
				for(int i = 0; i < arrayData.length; i++)
				{
					Map<String, Object> mapItem = (Map<String, Object>)arrayData[i];
					// An entry with a missing or non-numeric field throws inside this block and is
					// skipped silently; the other entries still load.
					try{
						PassAreaData data = new PassAreaData();
						data.id = Integer.parseInt((String) mapItem.get("Id"));
						data.name = (String) mapItem.get("Name");
						data.range = Integer.parseInt((String)mapItem.get("Range"));
						data.address = (String)mapItem.get("Address");
						data.isAlert = Integer.parseInt((String)mapItem.get("Isalert"));
						data.lat = Float.parseFloat((String)mapItem.get("Lat"));
						data.lon = Float.parseFloat((String)mapItem.get("Long"));
						
						mListData.add(data);
						
						View row_item = factory.inflate(R.layout.row_passarea, null);
						TextView txtAlarmName = (TextView)row_item.findViewById(R.id.txtAlarmName);
						txtAlarmName.setText(data.name);
						
						if(data.isAlert == 1)
							((CheckBox)row_item.findViewById(R.id.chkAlarmSet)).setChecked(true);
						else
							((CheckBox)row_item.findViewById(R.id.chkAlarmSet)).setChecked(false);
						
						// The box holds its row so its listener can reach the row's PassAreaData
						// tag, which is set below before any tap can fire.
						row_item.findViewById(R.id.chkAlarmSet).setTag(row_item);
						((CheckBox)row_item.findViewById(R.id.chkAlarmSet)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

							@Override
							public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
								View rowItem = (View)buttonView.getTag();
								// Only the most recently toggled box is remembered here; the
								// callback reverts the box that sent its request.
								mSelCheckBox = (CheckBox)buttonView;
								// Kept so the listener can be reattached after it is removed for a
								// revert.
								final CompoundButton.OnCheckedChangeListener listener = this;
								final PassAreaData data = (PassAreaData)rowItem.getTag();
								
								Log.d(TAG, "ansim.setPassAreaAlert");
								int isAlert;
								if(isChecked)
									isAlert = 1;
								else
									isAlert = 0;
								// Sends the box's new state, for example 0 when the box has just
								// been unchecked.
								Object[] aParams = new Object[] {(int)mIdx, data.id, isAlert};
								m_oConnector.execAsyncMethod("ansim.setDangerAreaAlert", aParams, new Connector.Callback(){
									@Override
									public void callFinished(Object result) {
										// A revert is not sent back to the server.
										buttonView.setOnCheckedChangeListener(null);
										try{
											String strRes = (String)result;
											// "0" means success; data.isAlert is left at the value
											// from the last load.
											if(strRes.equals("0"))
											{
												SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
												SharedPreferences.Editor editor = pref.edit();
												editor.putInt("pass_dirty", 0);
												editor.commit();
											}
											else
											{
												buttonView.setChecked(!buttonView.isChecked());
											}
										}catch(Exception e){
											// A reply that is not a String lands here and is
											// treated like a failure.
											buttonView.setChecked(!buttonView.isChecked());
										}
										buttonView.setOnCheckedChangeListener(listener);
									}
								}, ChildDangerAreaSettingActivity.this, true);
							}
							
						});
						
						// Save and delete read each row's PassAreaData from this tag.
						row_item.setTag(data);
						row_item.findViewById(R.id.txtAlarmName).setTag(data);
						row_item.findViewById(R.id.txtAlarmName).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								PassAreaData data = (PassAreaData)v.getTag();
								Intent intent = new Intent(ChildDangerAreaSettingActivity.this, ChildDangerAreaDetailActivity.class);
								intent.putExtra("data", data);
								// Request code 3 is shared with the add screen; onActivityResult
								// looks only at the result code.
								startActivityForResult(intent, 3);
								overridePendingTransition(0, 0);
							}
						});
						
						mLayoutData.addView(row_item);
						
					}catch(Exception e){}
				}
			}
		}, this, true);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back always opens the map screen and closes this one, rather than returning to whatever
		// screen came before.
		Intent intent = new Intent(this, PositionMapActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnPrev)
		{
			Intent intent = new Intent(this, PositionMapActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}else if(v.getId() == R.id.btnSave){
			mListSelChks.clear();
			mSelNum = 0;
			for(int i = 0; i < mLayoutData.getChildCount(); i++){
				View rowItem = mLayoutData.getChildAt(i);
				
				CheckBox chkSel = (CheckBox)rowItem.findViewById(R.id.chkAlarmSet);
				PassAreaData data = (PassAreaData)rowItem.getTag();
				boolean chkAlarm = (data.isAlert == 1);
				// A row is queued only when its box differs from the loaded value, e.g. isAlert 1
				// with the box unchecked.
				if(chkSel.isChecked() != chkAlarm)
				{
					mListSelChks.add(rowItem);
				}
			}
			
			// With an empty queue saveData goes straight to clearing "pass_dirty".
			saveData();
			
		}else if(v.getId() == R.id.btnAllSelect){
			for(int i = 0; i < mLayoutData.getChildCount(); i++){
				View rowItem = mLayoutData.getChildAt(i);
				// chkSelect is the per-row selection box used by delete, separate from the alert
				// box chkAlarmSet.
				CheckBox chkSel = (CheckBox)rowItem.findViewById(R.id.chkSelect);
				chkSel.setChecked(true);
			}
		}else if(v.getId() == R.id.btnSelDelete){
			ConfirmDlg dlg = new ConfirmDlg(this, getResources().getString(R.string.confirm_delete));
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ConfirmDlg _dlg = (ConfirmDlg)dialog;
					// Rows are collected only if the dialog's mIsDirty flag is set when it is
					// dismissed.
					if(_dlg.mIsDirty){
						mListSelChks.clear();
						mSelNum = 0;
						for(int i = 0; i < mLayoutData.getChildCount(); i++){
							View rowItem = mLayoutData.getChildAt(i);
							CheckBox chkSel = (CheckBox)rowItem.findViewById(R.id.chkSelect);
							if(chkSel.isChecked()){
								mListSelChks.add(rowItem);
							}
						}
						delSeletedView();
					}
				}
			});
			dlg.show();
		}else if(v.getId() == R.id.btnAdd){
			Intent intent = new Intent(this, ChildDangerAreaMakeActivity.class);
			intent.putExtra("idx", mIdx);
			startActivityForResult(intent, 3);
			overridePendingTransition(0, 0);
		}
	}
	private void delSeletedView()
	{
		// The chain ends once mSelNum reaches the queue size. A non-"0" or failed reply stops it
		// early with mSelNum still on that row. For example, with 3 rows queued and the second
		// failing, only the first row is removed.
		if(mSelNum < mListSelChks.size()){
			View rowItem = mListSelChks.get(mSelNum);
			final PassAreaData data = (PassAreaData)rowItem.getTag();
			
			Log.d(TAG, "ansim.deletePassArea");
			Object[] aParams = new Object[] {(int)mIdx, data.id};
			m_oConnector.execAsyncMethod("ansim.deleteDangerArea", aParams, new Connector.Callback(){
				@Override
				public void callFinished(Object result) {
					try{
						String strRes = (String)result;
						if(strRes.equals("0"))
						{
							// mSelNum has not moved since the request was sent, so this is the
							// same row the request was made for.
							View rowItem = mListSelChks.get(mSelNum);
							PassAreaData _data = (PassAreaData)rowItem.getTag();
							mLayoutData.removeView(rowItem);
							mListData.remove(_data);
							mSelNum++;
							delSeletedView();
						}
					}catch(Exception e){}
				}
			}, this, true);
		}
		
	}
	
	private void saveData()
	{
		if(mSelNum < mListSelChks.size()){
			View rowItem = mListSelChks.get(mSelNum);
			final PassAreaData data = (PassAreaData)rowItem.getTag();
			int isAlert;
			// Sends the opposite of the loaded value, which matches the box's current state
			// because only differing rows were queued.
			if(data.isAlert == 1)
				isAlert = 0;
			else
				isAlert = 1;
			Log.d(TAG, "ansim.setPassAreaAlert");
			Object[] aParams = new Object[] {(int)mIdx, data.id, isAlert};
			m_oConnector.execAsyncMethod("ansim.setDangerAreaAlert", aParams, new Connector.Callback(){
				@Override
				public void callFinished(Object result) {
					try{
						String strRes = (String)result;
						if(strRes.equals("0"))
						{
							// Advances only on success, so the remaining rows are not sent after a
							// failure.
							mSelNum++;
							saveData();
						}
					}catch(Exception e){}
				}
			}, this, true);
		}else{
			// Reached once every queued row has succeeded, or at once when the queue is empty.
			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("pass_dirty", 0);
			editor.commit();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
			SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("pass_dirty", 0);
			editor.commit();
			// Reloads so that an added, edited or deleted area appears in the rows.
			loadPassInfo();
		}
	}

}
