/*
 * Shows one row per child from the local members table and lets the parent change each child's
 * report interval. A row tap opens ChangeAlarmTimeDlg preset to the second entry of
 * GlobalConstant.ALARM_TIMES. When the dialog closes with a change, updateAlarmTime sends the
 * child idx and the chosen minutes. On a "0" reply it writes the minutes into that row's time
 * label. Back returns to PositionMapActivity.
 */
package com.brilalor.cloveservnew;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalor.cloveservnew.dialog.ChangeAlarmTimeDlg;
import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.brilalor.cloveservnew.utils.GlobalConstant;

import java.util.List;

/**
 * Lists the parent's children from the local members table. Tapping one asks the report interval
 * in minutes (ChangeAlarmTimeDlg refuses less than 5) and sends it with ansim.updateAlarmTime.
 */
public class ChildPhoneSettingActivity extends BaseActivity implements View.OnClickListener
{
	LinearLayout mLayoutData;
	List<MemberData> mListData;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.child_phone_setting);
		
		setTab(5);
		
		findViewById(R.id.btnPrev).setOnClickListener(this);
		mLayoutData = (LinearLayout)findViewById(R.id.layoutData);
		
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		mListData = dbAdapter.getMemberList();
		dbAdapter.close();
		
		showData();
	}
	
	private void showData()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		for(int i = 0; i < mListData.size(); i++)
		{
			MemberData mem = mListData.get(i);
			View row_item = factory.inflate(R.layout.row_child_list, null);
			((TextView)row_item.findViewById(R.id.txtName)).setText(mem.nickname);
			// The listener reads the member back from the tapped view's tag.
			row_item.setTag(mem);
			row_item.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					final MemberData mem = (MemberData)v.getTag();
					ChangeAlarmTimeDlg dlg = new ChangeAlarmTimeDlg(ChildPhoneSettingActivity.this, GlobalConstant.ALARM_TIMES[1]);
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							ChangeAlarmTimeDlg _dlg = (ChangeAlarmTimeDlg)dialog;
							// isDirty marks a newly picked value, so a dialog closed without one
							// sends nothing. The label is looked up inside the tapped row, so only
							// that row changes.
							if(_dlg.isDirty)
								updateAlarmTime((int)mem.idx, _dlg.mSelTimes, (TextView)v.findViewById(R.id.txtTime));
						}
					});
					dlg.show();
				}
			});
			mLayoutData.addView(row_item);
		}
	}
	
	private void updateAlarmTime(int childIdx, final int times, final TextView txtTime)
	{
		Log.e(TAG, "ansim.updateAlarmTime");
		Object[] oParam = new Object[] { childIdx, times };
		
		m_oConnector.execAsyncMethod("ansim.updateAlarmTime", oParam, new Connector.Callback()
		{
			@Override
			public void callFinished(Object result)
			{
				if("0".equals(result))
				{
					Log.e(TAG, "success.updateAlarmTime");
					// The label changes only after the server accepts, e.g. 10 shows as "10"
					// followed by the minute string.
					txtTime.setText(times + getResources().getString(R.string.minute));
				}
			}
		}, this, true);
	}
	
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(this, PositionMapActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.btnPrev)
		{
			onBackPressed();
		}
	}
}
