/*
 * Builds a tappable list with one row per member, showing the nickname and, when the stored unread
 * count is above zero, a count badge beside it. Tapping a row stores that member's index and
 * nickname in public fields and dismisses the dialog. There is no "all" row, so any selection made
 * is a real member from the list.
 */
package com.brilalor.cloveservnew.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class ChildSelectListDlg extends Dialog
{
	ArrayList<MemberData> mListData;
	LinearLayout mLayoutFrame;

	/**
	 * Stays -1 with an empty name if the dialog closes without a tap, which is the only outcome
	 * for an empty list.
	 */
	public long mSelMemberIdx = -1;
	public String mSelMemberName = "";
	Context mContext = null;

	public ChildSelectListDlg(Context context, ArrayList<MemberData> data)
	{
		super(context);
		mContext = context;
		this.mListData = data;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		this.setContentView(R.layout.dlg_change_mem);

		mLayoutFrame = (LinearLayout) findViewById(R.id.layoutFrame);

		int cnt;

		SharedPreferences prefs = mContext.getSharedPreferences("com.brilalor.cloveservnew",
				Context.MODE_PRIVATE);

		for (int i = 0; i < mListData.size(); i++)
		{
			LinearLayout subLayout = new LinearLayout(mContext);
			subLayout.setOrientation(LinearLayout.HORIZONTAL);
			subLayout.setGravity(Gravity.CENTER_VERTICAL);

			MemberData mem = mListData.get(i);
			final TextView mView = new TextView(mContext);
			mView.setTextColor(Color.WHITE);
			mView.setShadowLayer(2, 0, 2, 0xffa07c87);
			mView.setTextSize(16);
			mView.setText(mem.nickname);
			mView.setPadding(25, 20, 5, 20);
			// The index and nickname ride on the view's tags so each handler reads them from the
			// tapped view. The keyed tag needs an app resource id, hence R.string.key_param1.
			mView.setTag(new Long(mem.idx));
			mView.setTag(R.string.key_param1, mem.nickname);
			mView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Long idx = (Long) v.getTag();
					mSelMemberName = (String) v.getTag(R.string.key_param1);
					mSelMemberIdx = idx;
					ChildSelectListDlg.this.dismiss();
				}
			});

			// Zero width plus weight 1 lets the name fill the row and keeps the badge at its right
			// end.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;

			subLayout.addView(mView, params);

			// The key is "noread" plus the member index, for example "noread7". A missing key
			// counts as 0 and draws no badge.
			cnt = prefs.getInt("noread" + mem.idx, 0);

			if (cnt > 0)
			{
				final TextView mView2 = new TextView(mContext);
				mView2.setTextColor(Color.WHITE);
				mView2.setTextSize(14);
				mView2.setText(String.valueOf(cnt));
				mView2.setPadding(20, 15, 0, 15);
				mView2.setGravity(Gravity.CENTER);
				mView2.setBackgroundResource(R.drawable.noread_num);

				params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 15, 0);
				subLayout.addView(mView2, params);
			}
			mLayoutFrame.addView(
					subLayout,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

			// There is no separator after the last row, so n members get n - 1 separators.
			if (i < mListData.size() - 1)
			{
				ImageView imgView2 = new ImageView(mContext);
				imgView2.setBackgroundResource(R.drawable.dot_line);
				mLayoutFrame.addView(imgView2, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}
}
