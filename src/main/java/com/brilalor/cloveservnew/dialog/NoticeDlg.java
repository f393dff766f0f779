package com.brilalor.cloveservnew.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilalor.cloveservnew.R;
import com.brilalor.cloveservnew.billing.UrlThumbImageView;

/**
 * Shows one popup notice: its text above the image (mTextLoc 0) or below it (any other value), and
 * the image loaded from its url. The caller reads closeType after dismiss: 0 closed, 1 open mUrl
 * (a tap on the image or the text when the notice has a url), 2 closed with "not again today"
 * checked.
 */
public class NoticeDlg extends Dialog
{
	Context mContext;

	String mStrContent;
	String mImgUrl;
	int mTextLoc;
	
	public String mUrl;
	public int mPopupIdx;
	public int closeType = 0;	// 0: 닫기, 1: url 열기, 2: 오늘 하루 보지 않기
	
	public NoticeDlg(Context context, String content, String imgUrl, int strLoc, String url, int popupIdx)
	{
		super(context);
		mContext = context;
		mStrContent = content;
		mImgUrl = imgUrl;
		mTextLoc = strLoc;
		mUrl = url;
		mPopupIdx = popupIdx;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dlg_notice);
		
		TextView txtTop = (TextView)findViewById(R.id.txtContent);
		TextView txtBottom = (TextView)findViewById(R.id.txtContent1);
		TextView txtView = (mTextLoc == 0) ? txtTop : txtBottom;
		if( mStrContent != null && mStrContent.length() > 0 )
			txtView.setText(mStrContent);
		else
			txtView.setVisibility(View.GONE);
		(mTextLoc == 0 ? txtBottom : txtTop).setVisibility(View.GONE);
		
		UrlThumbImageView imgView = (UrlThumbImageView)findViewById(R.id.imgContent);
		if( mImgUrl != null && mImgUrl.length() > 0 )
			imgView.setUrlImageDrawable(mImgUrl);
		else
			imgView.setVisibility(View.GONE);
		
		if( mUrl != null && mUrl.length() > 0 )
		{
			View.OnClickListener openUrl = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					closeType = 1;
					dismiss();
				}
			};
			imgView.setOnClickListener(openUrl);
			txtView.setOnClickListener(openUrl);
		}
		
		final CheckBox chkNotToday = (CheckBox)findViewById(R.id.chkSelect);
		
		findViewById(R.id.btnClose).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					closeType = chkNotToday.isChecked() ? 2 : 0;
					dismiss();
				}
			});
	}
}
