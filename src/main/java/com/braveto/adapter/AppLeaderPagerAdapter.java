/*
 * Runs a five-page introductory pager. The constructor inflates one page view per drawable up
 * front. instantiateItem then fills the view at the requested position with its image, description
 * string and 1-based number, and adds it to the container. The last page also shows a start
 * button. That button opens StorageActivity with the refresh flag given to the constructor and
 * finishes the host, so the context must be an Activity. Pages are reused from the list rather
 * than re-inflated, and destroyItem only detaches them.
 */
package com.braveto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braveto.R;
import com.braveto.StorageActivity;

import java.util.ArrayList;

public class AppLeaderPagerAdapter extends PagerAdapter{
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	/**
	 * Holds one pre-inflated view per entry in mdrawableRes; its size is the page count returned
	 * by getCount.
	 */
	private ArrayList<View> mViewList = new ArrayList<View>();

	private int[] mdrawableRes = { R.drawable.course_1, R.drawable.course_2, R.drawable.course_3, R.drawable.course_4,
			R.drawable.course_5 };

	/**
	 * Read by page position alongside mdrawableRes, so the string array needs at least five
	 * entries or instantiateItem fails on the later pages.
	 */
	private String[] mDescribeRes;

	private boolean isNeedUserRefresh;

	public AppLeaderPagerAdapter(Context context, boolean isNeedUserRefresh) {
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		for (int i = 0; i < mdrawableRes.length; i++) {
			mViewList.add(mLayoutInflater.inflate(R.layout.lead_page_item_view, null));
		}

		mDescribeRes = mContext.getResources().getStringArray(R.array.course_description_array);

		this.isNeedUserRefresh=isNeedUserRefresh;
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same view object is handed out for a position every time, so destroyItem must have
		// removed it from the container before it is added again.
		View view = mViewList.get(position);
		container.addView(view, 0);

		ImageView iv = (ImageView) view.findViewById(R.id.image);
		iv.setImageResource(mdrawableRes[position]);

		TextView tv = (TextView) view.findViewById(R.id.course_desc_tv);
		tv.setText(mDescribeRes[position]);

		TextView number_tv = (TextView) view.findViewById(R.id.number_tv);
		number_tv.setText("" + (position + 1));

		// Only the page at index 4, the fifth drawable, gets the visible start button.
		if (position == mdrawableRes.length - 1) {
			Button begin_btn = (Button) view.findViewById(R.id.begin_gokuai_btn);
			begin_btn.setVisibility(View.VISIBLE);
			begin_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, StorageActivity.class);
					intent.putExtra("need_refresh_userinfo", isNeedUserRefresh);
					// The flag travels under the key "need_refresh_userinfo"; the context is then
					// cast to Activity to finish it.
					mContext.startActivity(intent);
					((Activity) mContext).finish();
				}
			});
		}

		return view;
	}

	@Override
	public int getCount() {
		return mViewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// Each page is keyed by its own view, matching what instantiateItem returns.
		return view == o;
	}
}
