/*
 * Dialog that builds its list in code inside layoutFrame: an "all" row first, then one row per
 * member, with dotted separators between entries. Tapping a row stores that member's idx and
 * nickname in the public fields and dismisses; the "all" row stores 0 and the localized "all"
 * text. A member row also shows a badge with its unread count from shared preferences when that
 * count is above zero.
 */
package com.brilalor.cloveservnew.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalor.cloveservnew.R;
import com.brilalor.cloveservnew.listdata.MemberData;

import java.util.ArrayList;

public class ChangeMemberDlg extends Dialog
{
	Context mContext;
	ArrayList<MemberData> mListData;
	LinearLayout mLayoutFrame;
	
	/**
	 * Stays -1 if the dialog closes without a tap; 0 marks the "all" row.
	 */
	public long mSelMemberIdx = -1;
	public String mSelMemberName = "";
	
	public ChangeMemberDlg(Context context, ArrayList<MemberData> listData)
	{
		super(context);
		mContext = context;
		mListData = listData;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dlg_change_mem);
		
		mLayoutFrame = (LinearLayout)findViewById(R.id.layoutFrame);
		
		// The "all" row is always first and is always followed by a separator, even when the
		// member list is empty.
		TextView txtView = new TextView(mContext);
		txtView.setTextColor(0xffffffff);
		txtView.setShadowLayer(2, 0, 2, 0xffa07c87);
		txtView.setTextSize(16);
		txtView.setText(R.string.all);
		txtView.setPadding(20, 15, 0, 15);
		txtView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mSelMemberIdx = 0;
				mSelMemberName = mContext.getResources().getString(R.string.all);
				dismiss();
			}
		});
		mLayoutFrame.addView(txtView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		ImageView imgView = new ImageView(mContext);
		imgView.setBackgroundResource(R.drawable.dot_line);
		mLayoutFrame.addView(imgView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Preferences are opened once before the loop; each member's count is read by key inside
		// it.
		SharedPreferences pref = mContext.getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE); 
		
		for( int i = 0; i < mListData.size(); ++i )
		{
			LinearLayout linearLayout = new LinearLayout(mContext);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER_VERTICAL);
			
			MemberData mem = mListData.get(i);
			
			TextView txtView1 = new TextView(mContext);
			txtView1.setTextColor(0xffffffff);
			txtView1.setShadowLayer(2, 0, 2, 0xffa07c87);
			txtView1.setTextSize(16);
			txtView1.setText(mem.nickname);
			txtView1.setPadding(20, 15, 0, 15);
			// The idx goes in the default tag and the nickname under a keyed tag, so each listener
			// reads the tapped member's data back from the view itself.
			txtView1.setTag(new Long(mem.idx));
			txtView1.setTag(R.string.key_param1, mem.nickname);
			txtView1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Long idx = (Long)v.getTag();
					mSelMemberName = (String)v.getTag(R.string.key_param1);
					mSelMemberIdx = idx.longValue();
					dismiss();
				}
			});
			
			// Zero width with weight 1 makes the name take all remaining width, which pushes the
			// badge to the right end of the row.
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params1.weight = 1;
			
			linearLayout.addView(txtView1, params1);
			
			// number of unread messages for this member
			int cnt = pref.getInt("noread"+mem.idx, 0);
			// A missing key reads as 0, so a member with no stored count gets no badge.
			if( cnt > 0 )
			{
				TextView txtView2 = new TextView(mContext);
				txtView2.setTextColor(0xffffffff);
				txtView2.setTextSize(14);
				txtView2.setText(String.valueOf(cnt));
				txtView2.setPadding(20, 15, 0, 15);
				txtView2.setGravity(Gravity.CENTER);
				txtView2.setBackgroundResource(R.drawable.noread_num);
				
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params2.setMargins(0, 0, 15, 0);
				linearLayout.addView(txtView2, params2);
			}
			mLayoutFrame.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// Separators go only between member rows, so none follows the last one; a single
			// member gets no trailing separator.
			if( i < mListData.size() - 1 )
			{
				imgView = new ImageView(mContext);
				imgView.setBackgroundResource(R.drawable.dot_line);
				mLayoutFrame.addView(imgView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}
}
