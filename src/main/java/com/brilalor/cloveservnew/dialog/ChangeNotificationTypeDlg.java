/*
 * Shows a radio choice of three notification types, 0, 1 or 2, with the starting type checked, and
 * leaves the user's choice in public fields after the dialog is dismissed. The constructor stores
 * the starting type, onCreate builds the view and wires the two buttons, and the confirm handler
 * maps the checked radio back to its number before setting isCanceled to 0.
 */
package com.brilalor.cloveservnew.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brilalor.cloveservnew.R;

public class ChangeNotificationTypeDlg extends Dialog
{
	/**
	 * Starting type from the constructor, read only in onCreate to preselect a radio.
	 */
	int mEditNotificationType;

	Context mContext = null;
	public int notificationType;
	/**
	 * Stays 1 until confirm runs, so a reader should check it before trusting notificationType.
	 */
	public int isCanceled = 1;
	public RadioGroup radioGroup;
	RadioButton radioNotificationTypeNoResponse;
	RadioButton radioNotificationTypeVibration;
	RadioButton radioNotificationTypeSound;

	public ChangeNotificationTypeDlg(Context context, int notificationType)
	{
		super(context);
		mContext = context;
		mEditNotificationType = notificationType;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as the window rejects feature requests once content is
		// added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		
		this.setContentView(R.layout.dlg_changenotificationtype);

		radioGroup = (RadioGroup)findViewById(R.id.radioGroupNotificationType);
		
		// A value outside 0 to 2 checks nothing here and leaves the layout's own default.
		if(mEditNotificationType==0)
		{
			radioGroup.check(R.id.radioNotificationTypeNoResponse);
		}
		else if(mEditNotificationType==1)
		{
			radioGroup.check(R.id.radioNotificationTypeVibration);
		}
		else if(mEditNotificationType==2)
		{
			radioGroup.check(R.id.radioNotificationTypeSound);
		}
		
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				radioNotificationTypeNoResponse = (RadioButton) findViewById(R.id.radioNotificationTypeNoResponse);
				radioNotificationTypeVibration = (RadioButton) findViewById(R.id.radioNotificationTypeVibration);
				radioNotificationTypeSound = (RadioButton) findViewById(R.id.radioNotificationTypeSound);
				
				// If no radio is checked, notificationType keeps its previous value, 0 on a fresh
				// dialog.
				if(radioNotificationTypeNoResponse.isChecked())
				{
					notificationType = 0;
				}
				else if(radioNotificationTypeVibration.isChecked())
				{
					notificationType = 1;
				}
				else if(radioNotificationTypeSound.isChecked())
				{
					notificationType = 2;
				}
				
				isCanceled = 0;
				ChangeNotificationTypeDlg.this.dismiss();
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only the two buttons set isCanceled. Closing the dialog any other way leaves it
				// at its initial 1.
				isCanceled = 1;
				ChangeNotificationTypeDlg.this.dismiss();
			}
		});
	}
}
