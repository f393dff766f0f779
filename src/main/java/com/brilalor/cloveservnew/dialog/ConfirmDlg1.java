package com.brilalor.cloveservnew.dialog;

import android.content.Context;

import com.brilalor.cloveservnew.R;

/**
 * The same question dialog as ConfirmDlg, answered with yes and no (layout dlg_confirm1).
 * mIsDirty becomes true only by yes.
 */
public class ConfirmDlg1 extends ConfirmDlg
{
	public ConfirmDlg1(Context context, String strContent)
	{
		super(context, strContent);
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.dlg_confirm1;
	}
}
