/*
 * Builds a dialog without a title and with a transparent background from dlg_alert, puts the
 * message given to the constructor into txtContent, and dismisses itself when btnConfirm is
 * pressed. The text is applied only in onCreate, so it must come through the constructor.
 */
package com.brilalor.cloveservnew.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brilalor.cloveservnew.R;

/**
 * Shows a message with one confirm button that closes the dialog.
 */
public class AlertDlg extends Dialog
{
	Context mContext;

	String mStrContent;
	
	public AlertDlg(Context context, String strContent)
	{
		super(context);
		mContext = context;
		mStrContent = strContent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView or Android throws. ColorDrawable(0)
		// is fully transparent, so only the layout's own background shows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dlg_alert);
		
		TextView txtView = (TextView)findViewById(R.id.txtContent);
		txtView.setText(mStrContent);
		
		findViewById(R.id.btnConfirm).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
	}
}
