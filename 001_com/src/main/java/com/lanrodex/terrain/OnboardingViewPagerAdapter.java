/*
 * Supplies six onboarding pages that are inflated together on the first instantiateItem and then
 * reused for the adapter's whole life. The next button on each of the first four pages moves the
 * pager forward one page. On the last two pages, both the next button and the main image finish
 * onboarding: they save completion flags to the default shared preferences and to
 * GlobalPreferences, then call TerrainFeedback to set the default launcher. destroyItem does
 * nothing, so instantiateItem first detaches a reused page from any parent before adding it again.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.torvorio.R;
import com.torvorio.TerrainFeedback;

import java.util.ArrayList;

public class OnboardingViewPagerAdapter extends PagerAdapter {
	/* Global Variables */
	static final String TAG = OnboardingViewPagerAdapter.class.getSimpleName();
	private ArrayList<View> mAllViews = null;
	/**
	 * Static, so it holds the context of the most recently constructed adapter.
	 */
	private static Context mContext;
	private ViewPager mViewPager;

	public OnboardingViewPagerAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// Must match the number of views added in makeAllViews, because instantiateItem indexes
		// mAllViews by position.
		return 6;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
	
	public void animateAndShowButton(int pos) {
		Log.d(TAG, "animateAndShowButton for position " + pos);
		// Before the first instantiateItem there are no pages, so the call does nothing.
		if (mAllViews != null) {
			View btn = mAllViews.get(pos).findViewWithTag("next_button");
			// A button that is already visible is skipped, so selecting the page again does not
			// replay the fade.
			if (btn != null && btn.getVisibility() != View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_delayed_fast);
				btn.startAnimation(animation);
				btn.setVisibility(View.VISIBLE);
			} else {
				Log.d(TAG, "animateAndShowButton " + btn + " is already visible, no need to animate it.");
			}
		}
	}
	
	private void makeAllViews() {
		// The order of the adds below sets page positions 0 through 5.
		mAllViews = new ArrayList<View>(getCount());
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Welcome page -- with "next" button
		mAllViews.add(registerNextButtonClickListener(inflater.inflate(R.layout.onboarding_start, null)));
		
		// Sidebar page -- with "next" button
		mAllViews.add(registerNextButtonClickListener(inflater.inflate(R.layout.onboarding_sidebar, null)));
		
		// Search page -- with "next" button
		mAllViews.add(registerNextButtonClickListener(inflater.inflate(R.layout.onboarding_search, null)));
		
		// All apps page -- with "next" button
		mAllViews.add(registerNextButtonClickListener(inflater.inflate(R.layout.onboarding_allapps, null)));
		
		// Choose default page -- with "finish" click listener on button and image
		mAllViews.add(registerFinishViewClickListener(inflater.inflate(R.layout.onboarding_choosedefault, null)));
		
		// Choose default (always) page -- with "finish" click listener on button and image
		mAllViews.add(registerFinishViewClickListener(inflater.inflate(R.layout.onboarding_choosedefault_aways, null)));
	}
	
	/**
	 * Register click listener for finishing the onboarding
	 */
	private View registerFinishViewClickListener(View view) {
		// The layout must contain views tagged main_image and next_button; if either is missing,
		// setOnClickListener throws a NullPointerException.
		ImageView imageView = (ImageView) view.findViewWithTag("main_image");
		View finishButton = view.findViewWithTag("next_button");
		
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The preferences are committed before the default-launcher step runs.
				setOnboardingCompletedFlag();
				setDefaultLauncherRequiredFlag();
				TerrainFeedback.setDefaultLauncherIfNotAlready(mContext, true);				
			}
		};
		
		finishButton.setOnClickListener(listener);
		imageView.setOnClickListener(listener);
		return view;
	}
	
	private View registerNextButtonClickListener(View view) {
		View btn = view.findViewWithTag("next_button");
		// Checking hasOnClickListeners means a listener already on the button is never
		// overwritten.
		if (btn != null && !btn.hasOnClickListeners()) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "onboarding next button clicked, current position is  " + mViewPager.getCurrentItem());
					// mViewPager is set by instantiateItem, which has run before any page can be
					// clicked; ViewPager caps the index at getCount()-1, so on the last page this
					// stays put.
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				}
			});
		}
		return view;
	}
	
	private void setOnboardingCompletedFlag() {
		String checkedKeys;
		SharedPreferences onBoardingPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The key list saved here comes from the fixed string and not from the user's checkbox
		// choices.
		checkedKeys = OnboardingListViewAdapter.getCheckedKeysString();
		
		SharedPreferences.Editor prefEditor = onBoardingPref.edit();
		prefEditor.putBoolean("onboarding_set_to_default", true);
		prefEditor.putBoolean("onboarding_closed", true);
		prefEditor.putString("onboarding_checked_keys", checkedKeys);
		prefEditor.commit();
	}
	
	private void setDefaultLauncherRequiredFlag() {
		// Only the REQUIRED flag is set here
		GlobalPreferences.setBoolean("TERRAIN_DEFAULT_SET_REQUIRED", true);
		GlobalPreferences.commitPreferences();
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		Log.d(TAG, "instantiateItem() -- START");
		mViewPager = (OnboardingViewPager) collection;
		
		if (mAllViews == null) {
			makeAllViews();
		}
		
		View view = mAllViews.get(position);
		
		// Detach the view from a previous parent before adding it again
		ViewParent parent = view.getParent();
		// Pages are reused and never removed in destroyItem, so without this step addView would
		// throw IllegalStateException because the child already has a parent.
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
		
		Log.d(TAG, "onBoarding: position: " + position + ", view: " + view);
		((ViewPager) collection).addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object object) {
	}
}
