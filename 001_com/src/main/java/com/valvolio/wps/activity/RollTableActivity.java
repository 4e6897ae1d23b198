/*
 * Shows a swipeable ViewPager of the views in pageViews, with a row of dot indicators holding one
 * ImageView per view. onCreate inflates the layout, creates the dots (the first drawn with eh, the
 * rest with eg) and attaches RollPagerAdapter and PageChangeListener. Both classes read the shared
 * pageViews list and dots array: the adapter serves the stored views directly, and the listener
 * moves the highlighted dot when a page is selected.
 */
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

		// Sized from pageViews as it stands at this point, so there is one dot per page view.
		dots = new ImageView[pageViews.size()];

		// Inflated by hand so the dot container and pager can be found before setContentView.
		rootView = (ViewGroup) inflater.inflate(R.layout.av, null);

		dotContainer = (ViewGroup) rootView.findViewById(R.id.fs);

		viewPager = (ViewPager) rootView.findViewById(R.id.fr);

		for (int i = 0; i < pageViews.size(); i++) {
			dots[i] = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels: 30 on the left of each dot and 40 below it.
			params.setMargins(30, 0, 0, 40);

			dots[i].setLayoutParams(params);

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

	/**
	 * Serves views kept in pageViews instead of creating them. Each view is its own page key,
	 * which isViewFromObject checks by identity.
	 */
	private class RollPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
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
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView((View) pageViews.get(position));
			// Returning the view itself is what lets isViewFromObject match it with ==.
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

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
