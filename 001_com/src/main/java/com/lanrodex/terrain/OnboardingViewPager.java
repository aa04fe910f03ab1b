/*
 * A ViewPager whose constructors each register a page-change listener; when a page is selected,
 * the listener asks the adapter to fade in that page's next button. The adapter must be an
 * OnboardingViewPagerAdapter, otherwise a ClassCastException is thrown at the first page
 * selection.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class OnboardingViewPager extends ViewPager {
	/* Global Variables */
	static final String TAG = OnboardingViewPager.class.getSimpleName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.ViewPager#ViewPager(android.content.Context)
	 */
	public OnboardingViewPager(Context context) {
		super(context);
		registerPageChangeListener();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.ViewPager#ViewPager(android.content.Context,
	 * android.util.AttributeSet)
	 */
	public OnboardingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		registerPageChangeListener();
	}
	
	private void registerPageChangeListener() {
		// setOnPageChangeListener holds only one listener, so a listener a caller sets later
		// replaces this one.
		this.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageSelected(int position) {
				((OnboardingViewPagerAdapter)getAdapter()).animateAndShowButton(position);
			}
		});
	}
}
