package com.valvolio.wps.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvolio.wps.R;

import java.util.ArrayList;

/**
 * Full-screen pager with one indicator dot per page.
 */
public class RollTableActivity extends Activity {

	private ViewPager viewPager;

	// 底部小点图片
	private ImageView[] dots;
	
	private  ViewGroup rootView;
	private  ViewGroup dotContainer;
	
	private ArrayList pageViews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();

		// Sized from pageViews before the loop below fills it, so page views must be in the list
		// before this line.
		dots = new ImageView[pageViews.size()];

		rootView = (ViewGroup) inflater.inflate(R.layout.av, null);

		dotContainer = (ViewGroup) rootView.findViewById(R.id.fs);

		viewPager = (ViewPager) rootView.findViewById(R.id.fr);

		for (int i = 0; i < pageViews.size(); i++) {
			dots[i] = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels: 30 left and 40 bottom.
			params.setMargins(30, 0, 0, 40);

			dots[i].setLayoutParams(params);

			// The first page starts out selected.
			if (i == 0) {
				dots[i].setBackgroundResource(R.drawable.eh);
			} else {
				dots[i].setBackgroundResource(R.drawable.eg);
			}

			dotContainer.addView(dots[i]);
		}

		setContentView(rootView);
		viewPager.setAdapter(new RollPagerAdapter());
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	private class RollPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View v, int position, Object arg2) {
			((ViewPager) v).removeView((View) pageViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager) v).addView((View) pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so an identity check is the match.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Marks the selected page's dot and resets every other dot. position must be below
		 * dots.length.
		 */
		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < dots.length; i++) {
				dots[position]
						.setBackgroundResource(R.drawable.eh);

				if (position != i) {
					dots[i].setBackgroundResource(R.drawable.eg);
				}
			}
		}
	}
}
