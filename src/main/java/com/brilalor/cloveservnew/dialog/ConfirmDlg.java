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
 * Asks a question with confirm and cancel buttons. mIsDirty becomes true only by the confirm
 * button; cancel, the back key or a touch outside leave it false. Callers read it after dismiss.
 */
public class ConfirmDlg extends Dialog
{
	Context mContext;

	String mStrContent;
	
	public boolean mIsDirty = false;
	
	public ConfirmDlg(Context context, String strContent)
	{
		super(context);
		mContext = context;
		mStrContent = strContent;
	}
	
	/**
	 * The layout this dialog shows; it must hold txtContent, btnConfirm and btnCancel.
	 */
	protected int getLayoutId()
	{
		return R.layout.dlg_confirm;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(getLayoutId());
		
		TextView txtView = (TextView)findViewById(R.id.txtContent);
		txtView.setText(mStrContent);
		
		findViewById(R.id.btnConfirm).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mIsDirty = true;
					dismiss();
				}
			});
		
		findViewById(R.id.btnCancel).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mIsDirty = false;
					dismiss();
				}
			});
	}
}
