/*
 * Dialog that shows a message and offers to modify an area, delete it or cancel, leaving the
 * outcome in public fields for the caller to read once it is dismissed. Any of the three buttons,
 * the back key or an outside touch closes it.
 */
package com.brilalor.cloveservnew.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brilalor.cloveservnew.R;

public class AreaModifyDlg extends Dialog
{
	Context mContext;

	String mStrAlarm;
	
	/**
	 * Set true by cancel, back or an outside touch; mModifyGubun then keeps its earlier value (0
	 * by default) and carries no choice.
	 */
	public boolean mCanceled = false;
	public int mModifyGubun = 0; 	// 0: 구역 수정, 1: 구역삭제
	
	public AreaModifyDlg(Context context, String strAlarm)
	{
		super(context);
		mContext = context;
		mStrAlarm = strAlarm;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A fully transparent background removes the default dialog frame so only the layout's own
		// drawing shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dlg_area_modify);
		
		TextView txtView = (TextView)findViewById(R.id.txtContent);
		txtView.setText(mStrAlarm);
		
		findViewById(R.id.btnModifyArea).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// btnModifyArea yields 0 and btnDeleteArea yields 1, matching the codes noted
					// on mModifyGubun.
					mModifyGubun = 0;
					dismiss();
				}
			});
		
		findViewById(R.id.btnDeleteArea).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mModifyGubun = 1;
					dismiss();
				}
			});
		
		findViewById(R.id.btnCancel).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mCanceled = true;
					dismiss();
				}
			});
	}
	
	@Override
	public void onBackPressed()
	{
		mCanceled = true;
		dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
		{
			mCanceled = true;
			dismiss();
		}
		// Returning false reports the event as not handled, even when it closed the dialog.
		return false;
	}
}
