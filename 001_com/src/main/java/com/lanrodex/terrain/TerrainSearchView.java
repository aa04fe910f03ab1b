/*
 * Compound search bar that inflates its own layout of a query field, a text row and a cancel
 * button, and reports user actions to the rest of the app as local broadcasts. A tap on the bar
 * sends a click action and a back key in the field sends a hide action through
 * LocalBroadcastManager. The cancel button fades on touch and hands its clicks to a listener
 * supplied through setOnCancelListener. The soft keyboard is opened by a synthetic tap on the
 * field, at once or after a short delay, and closed through the input method manager. Every
 * constructor inflates the views before wiring listeners, since the listeners use the looked-up
 * children.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanrodex.dash.sdk.Log;
import com.torvorio.R;

public class TerrainSearchView extends LinearLayout implements View.OnClickListener, TextWatcher{

	private static final String GA_ACTION_SEARCH_COUNT = "Search Opened Count";

	private static final String TAG = TerrainSearchView.class.getSimpleName();
	
	private EditText mSearchEditText;
	private ImageButton mSearchCancelButton;
	private LinearLayout mSearchingLayout;
	private Context mContext;
	private View mSearchView;
	private ImageView mSearcGlassImageView;
	
	public TerrainSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setupView();
		setupListeners();
	}

	public TerrainSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setupView();
		setupListeners();
	}
	
	public TerrainSearchView(Context context) {
		super(context);
		mContext = context;
		setupView();
		setupListeners();
	}
	
	 private void setupListeners() {
		 mSearchEditText.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key code is checked, so the down and the up events of one back press
				// each send the hide broadcast; returning false lets the field and its parents
				// still handle the key.
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					Log.d(TAG, "Back button pressed");
					Intent itemClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_VIEW_HIDE_ACTION");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(itemClickedIntent);
				}
				return false;
			}
		});
		 
		 // Clicks on the bar itself, not on the field, broadcast through onClick;
		 // addTextChangedListener forwards this watcher to the field.
		 setOnClickListener(this);
		 addTextChangedListener(this);
		 
		 final Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.search_x_fadeout);
	        // fillAfter keeps the button in the animation's final state after it ends; both
	        // animations are built once and reused for every touch.
	        fadeout.setFillAfter(true);
	        final Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.search_x_fadein);
	        fadein.setFillAfter(true);
	        mSearchCancelButton.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
		            Log.d(TAG, "onTouch() -- icon touched: " + event.toString());

		            if(event.getAction() == MotionEvent.ACTION_DOWN) {
		                mSearchCancelButton.startAnimation(fadeout);
		            } else if (event.getAction() == MotionEvent.ACTION_UP
		                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
		                mSearchCancelButton.startAnimation(fadein);
		            }
					// Returning false leaves the event unconsumed, so the click listener from
					// setOnCancelListener still fires after the fade.
					return false;
				}
			});
	        
	}
	 
	 /**
	  * Attaches to the cancel button, not the bar; the button's touch listener still runs its
	  * fades first.
	  */
	 public void setOnCancelListener(OnClickListener onClickListener) {
		 mSearchCancelButton.setOnClickListener(onClickListener);
	 }
	
	public void clear() {
		mSearchEditText.setText("");
	}

	public void toggleKeyboard(boolean on) {
		 InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		 // Without the input method service, the user sees a toast and neither branch runs.
		 if(imm == null) {
			 Toast.makeText(mContext, "Keyboard not available.", Toast.LENGTH_SHORT).show();
			 return;
		 }
		    if (on) {
		    		
		    		
		    		Log.d(TAG, "Showing keyboard on text: activated: " + mSearchEditText.isActivated() + ", Visible: " + mSearchEditText.getVisibility() + ", Focus: " + mSearchEditText.hasFocus());
		    		 
		    		// Simulate a tap on the text field so it opens the keyboard
		    		mSearchEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),
		    	              MotionEvent.ACTION_DOWN, 0, 0, 0));
		    		// A matching up event at the same point completes the tap, at (0,0) in the
		    		// field's coordinates with no meta state.
		    		mSearchEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),
		    	              MotionEvent.ACTION_UP, 0, 0, 0));
		    		
		    } else {
		    	Log.d(TAG, "Hiding keyboard...");
		        // Hides the keyboard using this view's window token; no event is sent to the
		        // field.
		        imm.hideSoftInputFromWindow(getWindowToken(), 0);
		    }
	}

	
	public void showKeyboardDelayed() {
		// Runs the synthetic tap 250 ms later on the field's UI thread, so this call returns
		// before the keyboard is requested.
		mSearchEditText.postDelayed(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "Calling toggleKeyboard(true)");
				toggleKeyboard(true);
			}
		}, 250);
	}
	
	 private void setupView() {
	        LayoutInflater inflater = (LayoutInflater) mContext
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
	        // With attachToRoot true, the layout's children are added to this view and the
	        // returned view is this view, so the lookups below search its own subtree.
	        mSearchView = inflater.inflate(R.layout.terrain_search_view_layout,
	                this, true);
	        
	        mSearchEditText = (EditText) mSearchView.findViewById(R.id.search_query_text);
	        mSearchCancelButton = (ImageButton) mSearchView.findViewById(R.id.search_cancel_button);
	        mSearchingLayout = (LinearLayout) mSearchView.findViewById(R.id.search_text_layout);
	 }
	
	 public void showSearch() {
			

			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// toggle flips the keyboard state with SHOW_FORCED, so if the keyboard is already
				// visible this call hides it instead.
				imm.toggleSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
			setBackgroundColor(getResources().getColor(R.color.search_results_background_color));
			mSearchingLayout.setVisibility(View.VISIBLE);
			// Focus is requested after the text row is made visible, because a view that is not
			// visible cannot take focus.
			mSearchEditText.requestFocus();
		}
	 
	
	@Override
	public void onClick(View view) {
		// Local broadcasts stay within this process.
		Intent itemClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_VIEW_CLICK_ACTION");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(itemClickedIntent);
	}

	 /**
	  * Forwards to the field, so watchers see edits to the query text; the constructors register
	  * this view through this method.
	  */
	 public void addTextChangedListener(TextWatcher watcher) {
		 mSearchEditText.addTextChangedListener(watcher);
	 }
	 public void removeTextChangedListener(TextWatcher watcher) {
		 mSearchEditText.removeTextChangedListener(watcher);
	 }
	 /**
	  * Targets the field instead of the bar, and replaces the back-key listener installed in
	  * setupListeners, since a view holds one key listener.
	  */
	 public void setOnKeyListener(OnKeyListener listener) {
		 mSearchEditText.setOnKeyListener(listener);
	 }
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
		
	}
	
	public String getSearchText() {
		// Returns a snapshot of the current text; later edits do not change the returned string.
		return mSearchEditText.getText().toString();
	}
	public void setSearchText(String text) {
		mSearchEditText.setText(text);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mSearcGlassImageView != null) {
			// Checks the whole field rather than s: an empty query shows the glass, while any
			// text, for example one typed letter, hides it with GONE so it takes no space.
			if (mSearchEditText.getText().toString().equals("")) {
				mSearcGlassImageView.setVisibility(View.VISIBLE);
			} else {
				mSearcGlassImageView.setVisibility(View.GONE);
			}
		}
	}
}
