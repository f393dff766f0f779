/*
 * Dialog that shows an alarm message and offers two area choices or cancel, leaving the outcome in
 * public fields for the caller to read once it is dismissed. Any of the three buttons, the back
 * key or an outside touch closes it.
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

public class AreaFunctionDlg extends Dialog
{
	Context mContext;

	String mStrAlarm;
	
	/**
	 * Set true by cancel, back or an outside touch; mAreaGubun then keeps its earlier value (0 by
	 * default) and carries no choice.
	 */
	public boolean mCanceled = false;
	public int mAreaGubun = 0; 	// 0: 안전지역 재설정, 1: 위험지역 재설정
	
	public AreaFunctionDlg(Context context, String strAlarm)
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
		setContentView(R.layout.dlg_area_function);
		
		TextView txtView = (TextView)findViewById(R.id.txtContent);
		txtView.setText(mStrAlarm);
		
		findViewById(R.id.btnPassArea).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// btnPassArea yields 0 and btnDangerArea yields 1, matching the codes noted on
					// mAreaGubun.
					mAreaGubun = 0;
					dismiss();
				}
			});
		
		findViewById(R.id.btnDangerArea).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mAreaGubun = 1;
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
