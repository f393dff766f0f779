/*
 * Offers four route-day buttons and two accuracy radios and leaves the choices in public fields.
 * mRouteWhen runs from 1 for today up to 4 for three days ago, and mRouteAccu is 0 for low and 1
 * for high accuracy. A day button dismisses at once, while back or an outside touch sets mCanceled
 * first. The accuracy is read only when radioValueCheck is called, and no handler in the dialog
 * calls it.
 */
package com.brilalor.cloveservnew.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import com.brilalor.cloveservnew.R;

public class RouteFunctionDlg extends Dialog
{
	Context mContext = null;
	public boolean mCanceled = false;
	public int mRouteWhen = 1;
	public int mRouteAccu = 1;
	RadioButton radioLowAccuracy;
	RadioButton radioHighAccuracy;

	public RouteFunctionDlg(Context context)
	{
		super(context);
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		this.setContentView(R.layout.dlg_route_function);

		findViewById(R.id.btnTodayRoute).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mRouteWhen = 1;
				RouteFunctionDlg.this.dismiss();
			}
		});

		findViewById(R.id.btnYesterdayRoute).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mRouteWhen = 2;
				RouteFunctionDlg.this.dismiss();
			}
		});

		findViewById(R.id.btn2DaysAgoRoute).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mRouteWhen = 3;
				RouteFunctionDlg.this.dismiss();
			}
		});

		findViewById(R.id.btn3DaysAgoRoute).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mRouteWhen = 4;
				RouteFunctionDlg.this.dismiss();
			}
		});
	}

	/**
	 * Needs the content view from onCreate, since the radios are looked up in it. With neither
	 * radio checked, mRouteAccu keeps its value, which is 1 by default.
	 */
	public void radioValueCheck()
	{
		radioLowAccuracy = (RadioButton) findViewById(R.id.radioLowAccuracy);
		radioHighAccuracy = (RadioButton) findViewById(R.id.radioHighAccuracy);

		if (radioLowAccuracy.isChecked() == true)
		{
			mRouteAccu = 0;
		} else if (radioHighAccuracy.isChecked() == true)
		{
			mRouteAccu = 1;
		}
	}

	/**
	 * Dismisses instead of taking Dialog's default cancel, so only dismiss listeners fire.
	 * mCanceled tells callers that no day was chosen.
	 */
	public void onBackPressed()
	{
		mCanceled = true;
		RouteFunctionDlg.this.dismiss();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_OUTSIDE:
			mCanceled = true;
			RouteFunctionDlg.this.dismiss();
			break;
		default:
			// A modal dialog gets a touch outside its window as a plain touch, which Dialog
			// answers by cancelling.
			if (super.onTouchEvent(event))
				mCanceled = true;
			break;
		}

		// Reports the event as unhandled in every case, including after dismissing.
		return false;
	}
}
