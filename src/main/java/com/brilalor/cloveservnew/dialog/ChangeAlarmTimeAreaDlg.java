/*
 * Dialog for choosing an alarm time window, either all day or a manual start and end hour. The
 * constructor's values preselect a radio button and fill the hour fields, and switching radios
 * shows or hides those fields. Confirm validates the input, writes alarmTimeAreaType,
 * alarmTimeAreaStart and alarmTimeAreaEnd, and sets isCanceled to 0. The caller reads these public
 * fields after dismissal; isCanceled left at 1 means nothing was chosen.
 */
package com.brilalor.cloveservnew.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.cloveservnew.R;

public class ChangeAlarmTimeAreaDlg extends Dialog
{
	Context mContext;
	
	
	RadioButton radioAlarmTimeAreaTypeAllday;	
	RadioButton radioAlarmTimeAreaTypeManual;
	
	EditText editAlarmTimeAreaStart;
	EditText editAlarmTimeAreaEnd;
	TextView textViewAlarmTimeAreaStart;
	TextView textViewAlarmTimeAreaEnd;
	
	/**
	 * Stays 1 until a confirm passes validation and sets it to 0; cancel and back set it back to
	 * 1.
	 */
	public int isCanceled = 1;
	/**
	 * Result fields, meaningful only when isCanceled is 0: type 0 is all day and is always stored
	 * as 0 to 24, type 1 is manual with the hours the user entered.
	 */
	public int alarmTimeAreaType;
	public int alarmTimeAreaStart;
	public int alarmTimeAreaEnd;
	int mEditAlarmTimeAreaType;
	int mEditAlarmTimeAreaStart;
	int mEditAlarmTimeAreaEnd;
	public RadioGroup radioGroup;
	
	
	public ChangeAlarmTimeAreaDlg(Context context, int editAlarmTimeAreaType, int editAlarmTimeAreaStart, int editAlarmTimeAreaEnd )
	{
		super(context);
		mContext = context;
		mEditAlarmTimeAreaType = editAlarmTimeAreaType;
		mEditAlarmTimeAreaStart = editAlarmTimeAreaStart;
		mEditAlarmTimeAreaEnd = editAlarmTimeAreaEnd;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dlg_changealarmtimearea);
		
		radioGroup = (RadioGroup)findViewById(R.id.radioGroupAlarmTimeAreaType); 
		editAlarmTimeAreaStart = (EditText)findViewById(R.id.editAlarmTimeAreaStart);
		editAlarmTimeAreaEnd = (EditText)findViewById(R.id.editAlarmTimeAreaEnd);
		textViewAlarmTimeAreaStart = (TextView)findViewById(R.id.textViewAlarmTimeAreaStart);
		textViewAlarmTimeAreaEnd = (TextView)findViewById(R.id.textViewAlarmTimeAreaEnd);
		
		
		// A type other than 0 or 1 checks neither radio and leaves the hour fields as the layout
		// defines them.
		if(mEditAlarmTimeAreaType == 0)
		{
			radioGroup.check(R.id.radioAlarmTimeAreaTypeAllday);
			editAlarmTimeAreaEnd.setVisibility(View.GONE);
			editAlarmTimeAreaStart.setVisibility(View.GONE);
			textViewAlarmTimeAreaStart.setVisibility(View.GONE);
			textViewAlarmTimeAreaEnd.setVisibility(View.GONE);		
		}
		else if(mEditAlarmTimeAreaType == 1)
		{
			radioGroup.check(R.id.radioAlarmTimeAreaTypeManual);
			// Manual mode only fills the fields; their visibility is whatever the layout gives
			// them.
			editAlarmTimeAreaStart.setText(mEditAlarmTimeAreaStart+"");
			editAlarmTimeAreaEnd.setText(mEditAlarmTimeAreaEnd+"");
		}


		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
            	editAlarmTimeAreaStart = (EditText)findViewById(R.id.editAlarmTimeAreaStart);
        		editAlarmTimeAreaEnd = (EditText)findViewById(R.id.editAlarmTimeAreaEnd);
        		textViewAlarmTimeAreaStart = (TextView)findViewById(R.id.textViewAlarmTimeAreaStart);
        		textViewAlarmTimeAreaEnd = (TextView)findViewById(R.id.textViewAlarmTimeAreaEnd);
               
                switch(checkedId)
                {
                    case R.id.radioAlarmTimeAreaTypeAllday:

                    	// All day hides both hour inputs and their labels; manual shows all four
                    	// again.
                    	editAlarmTimeAreaEnd.setVisibility(View.GONE);
                    	editAlarmTimeAreaStart.setVisibility(View.GONE);
                		textViewAlarmTimeAreaStart.setVisibility(View.GONE);
                		textViewAlarmTimeAreaEnd.setVisibility(View.GONE);
                		
                        break;
                    case R.id.radioAlarmTimeAreaTypeManual:

                    	editAlarmTimeAreaEnd.setVisibility(View.VISIBLE);
                    	editAlarmTimeAreaStart.setVisibility(View.VISIBLE);
                    	textViewAlarmTimeAreaStart.setVisibility(View.VISIBLE);
                    	textViewAlarmTimeAreaEnd.setVisibility(View.VISIBLE);

                        break;

                }
            }
        });
		
		findViewById(R.id.btnConfirm).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The result follows the checked state of the buttons themselves at confirm
					// time, not the last listener call.
					radioAlarmTimeAreaTypeAllday = (RadioButton)findViewById(R.id.radioAlarmTimeAreaTypeAllday);
					radioAlarmTimeAreaTypeManual = (RadioButton)findViewById(R.id.radioAlarmTimeAreaTypeManual);
					
					if(radioAlarmTimeAreaTypeAllday.isChecked())
					{
						alarmTimeAreaType = 0;
						alarmTimeAreaStart = 0;
						alarmTimeAreaEnd = 24;
						isCanceled = 0;
						dismiss();
					}
					else
					{
						String strAlarmTimeAreaStart = editAlarmTimeAreaStart.getText().toString();
						String strAlarmTimeAreaEnd = editAlarmTimeAreaEnd.getText().toString();
						
						alarmTimeAreaType = 1;
						// A blank field skips parsing, so the result field keeps its earlier value
						// (0 before any confirm). The empty-string checks in the test below then
						// refuse the input.
						if(!strAlarmTimeAreaStart.trim().equals(""))
						{
							alarmTimeAreaStart = Integer.parseInt(strAlarmTimeAreaStart);
						}
						
						if(!strAlarmTimeAreaEnd.trim().equals(""))
						{
							alarmTimeAreaEnd = Integer.parseInt(strAlarmTimeAreaEnd);
						}
						
						// Both hours must be at most 24, differ from each other, and come from
						// non-empty fields. For example, 9 to 18 passes, while 18 to 18 or 9 to 25
						// gets the general message and the dialog stays open.
						if(alarmTimeAreaStart <= 24 && alarmTimeAreaEnd <= 24 && alarmTimeAreaStart != alarmTimeAreaEnd && !strAlarmTimeAreaStart.equals("") && !strAlarmTimeAreaEnd.equals(""))
						{
							// A start after the end, such as 22 to 6, gets its own message and is
							// not taken as a window across midnight.
							if(alarmTimeAreaStart > alarmTimeAreaEnd)
							{
								Toast.makeText(mContext, R.string.confirm_alarmtimearea_bigger_than_end, Toast.LENGTH_SHORT).show();							
							}
							else
							{
								isCanceled = 0;
								dismiss();
							}
						}
						else
						{
							Toast.makeText(mContext, R.string.confirm_alarmtimearea, Toast.LENGTH_SHORT).show();
						}
					}									
				}
			});
		
		findViewById(R.id.btnCancel).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					isCanceled = 1;
					dismiss();
				}
			});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRetVal = true;
		
		// Only the first back event cancels and consumes the key; every other key, including
		// repeated back events, goes to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			isCanceled = 1;
			dismiss();
		}
		else
		{
			bRetVal = super.onKeyDown(keyCode, event);
		}
		return bRetVal;
	}

}
