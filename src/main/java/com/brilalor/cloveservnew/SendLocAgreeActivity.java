/*
 * Shows the child's two location consents as check rows and changes them through the server.
 * onCreate builds both rows from the stored preference values, with the parent's name in each
 * label. A tap resets the box and calls setSendLocAgree, which sends the inverse of the confirmed
 * value. On a "0" reply it stores the new value and only then updates the data object and the box.
 * Granting the first consent also switches the reporter on. Back returns to Setting1Activity.
 */
package com.brilalor.cloveservnew;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalor.cloveservnew.listdata.SendLocAgreeData;
import com.brilalor.cloveservnew.utils.Connector;

/**
 * The child's two consents: type 0 sending the location ("issendloc"), type 1 the parent may ask
 * for it ("issendlocdir"). A tap sends the other value with ansim.setSendLocAgree; the row and the
 * preference change only when the call returns "0".
 */
public class SendLocAgreeActivity extends BaseActivity implements View.OnClickListener {

	LinearLayout mLayoutData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_loc_agree);
		
		setTab(5);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
		
		mLayoutData = (LinearLayout) findViewById(R.id.layoutData);
		
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
		String parentName = pref.getString("parentname", "");
		
		SendLocAgreeData sendLoc = new SendLocAgreeData();
		sendLoc.name = String.format(getResources().getString(R.string.confirm_service_start), parentName);
		sendLoc.type = 0;
		// Any stored value other than 1 shows as unchecked, and the next tap then sends 1.
		sendLoc.value = pref.getInt("issendloc", 0);
		addRow(sendLoc);
		
		SendLocAgreeData sendLocDir = new SendLocAgreeData();
		sendLocDir.name = String.format(getResources().getString(R.string.confirm_sendloc_dir), parentName);
		sendLocDir.type = 1;
		sendLocDir.value = pref.getInt("issendlocdir", 0);
		addRow(sendLocDir);
	}
	
	private void addRow(final SendLocAgreeData data) {
		View row_item = LayoutInflater.from(this).inflate(R.layout.row_sendloc_agree, null);
		((TextView) row_item.findViewById(R.id.txtName)).setText(data.name);
		
		final CheckBox chkSelect = (CheckBox) row_item.findViewById(R.id.chkSelect);
		chkSelect.setChecked(data.value == 1);
		chkSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the box shows the confirmed value until the server accepts the change
				chkSelect.setChecked(data.value == 1);
				setSendLocAgree(data, chkSelect);
			}
		});
		mLayoutData.addView(row_item);
	}
	
	private void setSendLocAgree(final SendLocAgreeData data, final CheckBox chkSelect) {
		// The target comes from the confirmed data.value, not the box, so a second tap before the
		// reply sends the same value again.
		final int value = (data.value == 1) ? 0 : 1;
		Object[] aParams = {m_oConnector.getUserIdx(), data.type, value};
		Log.d(TAG, "starting ansim.setSendLocAgree");
		m_oConnector.execAsyncMethod("ansim.setSendLocAgree", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				try {
					// A null or non-string reply throws and is caught, leaving the box, the data
					// object and the preferences unchanged.
					String strRes = (String) result;
					if (strRes.equals("0")) {
						SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						
						if (data.type == 0) {
							editor.putInt("issendloc", value);
							// as Home1Activity's consent (childServiceStart) does: the reporter uploads at once
							if (value == 1) {
								editor.putInt("isStartService", 1);
								editor.putInt("firstStart", 1);
							}
						}
						else {
							editor.putInt("issendlocdir", value);
						}
						editor.commit();
						
						// data.value changes only here, after success, so it mirrors what the
						// server accepted during this screen.
						data.value = value;
						chkSelect.setChecked(value == 1);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, this, true);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, Setting1Activity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnPrev) {
			onBackPressed();
		}
	}
}
