/*
 * Builds a tappable member list at runtime: a fixed "all" row, then one row per member with its
 * nickname and, when the stored unread count is above zero, a count badge. Tapping any row records
 * its index and name in public fields and dismisses the dialog, so a caller reads mSelMemberIdx
 * and mSelMemberName afterwards. The unread counts come from the app's private SharedPreferences
 * under the key "noread" followed by the member index. Rows go into the layoutFrame container of
 * dlg_change_mem, with a dotted-line image between them.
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

public class ChildListRequestLocationDlg extends Dialog
{
	ArrayList<MemberData> mListData;
	LinearLayout mLayoutFrame;

	/**
	 * The values -1 and an empty name mean no row was tapped, while the "all" row reports 0.
	 */
	public long mSelMemberIdx = -1;
	public String mSelMemberName = "";
	Context mContext = null;

	public ChildListRequestLocationDlg(Context context, ArrayList<MemberData> data)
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

		// The "all" row is always first and gets a separator after it, even when the member list
		// is empty.
		final TextView txtView = new TextView(mContext);
		txtView.setTextColor(Color.WHITE);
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
				ChildListRequestLocationDlg.this.dismiss();
			}
		});

		mLayoutFrame.addView(txtView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ImageView imgView = new ImageView(mContext);
		imgView.setBackgroundResource(R.drawable.dot_line);

		mLayoutFrame.addView(imgView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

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
			mView.setPadding(20, 15, 0, 15);
			// The plain tag carries the member index as a Long and the keyed tag carries the
			// nickname, so the handler reads both back from the tapped view rather than from loop
			// variables. The keyed form needs an app resource id, which R.string.key_param1
			// supplies.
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
					ChildListRequestLocationDlg.this.dismiss();
				}
			});

			// Zero width with weight 1 gives the name all the space the badge leaves over, which
			// pushes the badge to the right edge.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;

			subLayout.addView(mView, params);

			// For example, member index 42 reads "noread42". A stored 3 shows a badge "3", while 0
			// or a missing key adds no badge.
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

			// Separators go only between member rows, so three members give two and one member
			// gives none.
			if (i < mListData.size() - 1)
			{
				imgView = new ImageView(mContext);
				imgView.setBackgroundResource(R.drawable.dot_line);
				mLayoutFrame.addView(imgView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}
}
