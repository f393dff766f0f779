/*
 * Dialog that edits one number, prefilled from the constructor, and accepts it only when it is 5
 * or more. On an accepted confirm, mSelTimes holds the value and isDirty becomes true; cancel sets
 * isDirty false. The caller reads both after dismissal.
 */
package com.brilalor.cloveservnew.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.brilalor.cloveservnew.R;

public class ChangeAlarmTimeDlg extends Dialog
{
	Context mContext;
	EditText mEditContent;
	
	public boolean isDirty = false;
	public int mSelTimes = -1;
	
	public ChangeAlarmTimeDlg(Context context, int times)
	{
		super(context);
		mContext = context;
		mSelTimes = times;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dlg_changealarmtime);
		
		mEditContent = (EditText)findViewById(R.id.editContent);
		mEditContent.setText(String.valueOf(mSelTimes));
		
		findViewById(R.id.btnConfirm).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String strTimes = mEditContent.getText().toString();
					// Empty or non-numeric text parses to 0, which falls below the minimum. For
					// example, "3" or "abc" shows the warning and keeps the dialog open, while "5"
					// closes it.
					mSelTimes = 0;
					try
					{
						mSelTimes = Integer.parseInt(strTimes);
					}
					catch( Exception e ){ mSelTimes = 0; }
					
					if( mSelTimes < 5 )
					{
						Toast.makeText(mContext, R.string.input_alarmtime_over_5, Toast.LENGTH_SHORT).show();
					}
					else
					{
						isDirty = true;
						dismiss();
					}
				}
			});
		
		findViewById(R.id.btnCancel).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// mSelTimes may still hold a refused entry from an earlier confirm, so only
					// isDirty tells whether the value was accepted.
					isDirty = false;
					dismiss();
				}
			});
	}


}
