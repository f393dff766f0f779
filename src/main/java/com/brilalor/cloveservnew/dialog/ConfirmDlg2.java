package com.brilalor.cloveservnew.dialog;

import android.content.Context;

/**
 * The yes/no prompt for consents and purchases (the location consents, the Google Play purchase).
 * mIsDirty becomes true only by yes.
 */
public class ConfirmDlg2 extends ConfirmDlg1
{
	public ConfirmDlg2(Context context, String strContent)
	{
		super(context, strContent);
	}
}
