/*
 * Backs a drag-and-drop list of user cards: each row shows the card title over a colour underline,
 * with a delete button and, when the card has settings, an edit button. Tapping delete collapses
 * the row with an animation. When the animation ends, the card is stored for undo, removed from
 * the list, and the host EditCardsActivity is marked dirty and asked to show its undo bar.
 * undoLastRemove puts the stored card back at its old index and flags it. The next getView for
 * that card plays the expand animation. The row's ViewHolder is marked so that a collapsed view is
 * inflated again rather than reused.
 */
package com.lanrodex.terrain;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.torvorio.R;

import java.util.List;

/**
 * The same list is handed to ArrayAdapter and kept as mContent, so the inherited remove and insert
 * change the list that getCount and getItem read here.
 */
public final class DragNDropAdapter extends ArrayAdapter<UserCardModel> {
	
	static final String TAG = DragNDropAdapter.class.getSimpleName();
	
	private int mLayout;
	private int mId;
    private List<UserCardModel> mContent;
    private LayoutInflater mInflater;

    private Context mContext;
    
    /** Entry that was removed most recently for undo */
    private UserCardModel mEntryToUndo;
    /**
     * Index the removed entry had in the list; only one entry and index are kept, so a second
     * delete replaces the first undo target.
     */
    private int mIndexToUndo;

    /** Entry that will be animated on the next call to {@link #getView(int, View, ViewGroup)} */
    private UserCardModel mEntryToAnimate;
    
    static final int STATUS_SUCCESS = 1;
    static final int STATUS_FAILURE = 0;
    
    // duration of transitions
    static final int ANIMATION_DURATION = 300;
    
    public DragNDropAdapter( Context context, int itemViewResourceId, int itemContentResourceId, List<UserCardModel> content) {
       super(context, itemViewResourceId, itemContentResourceId, content);
       mInflater = LayoutInflater.from(context);
       mLayout = itemViewResourceId;
       mId = itemContentResourceId;
       mContent = content;
       mContext = context;
    }
    
    @Override
    public int getCount() {
         return mContent.size();
    }
    
    @Override
    public UserCardModel getItem(int position){
         return mContent.get(position);
    }
    
    @Override
    public long getItemId(int position){
         // The id is just the position, so a row's id changes whenever cards above it are removed,
         // inserted or moved.
         return position;
    }
    
    /** A ViewHolder wraps an ItemView. It also has a {@link #needsInflating} field
     * that is set once its row has been collapsed for deletion. */
    static class ViewHolder {
        View v;
        /**
         * Set when the row's view has been collapsed to zero height, so getView inflates a new
         * view instead of reusing the shrunken one.
         */
        boolean needsInflating = false;
    }
    
    /**
     * Return a view to be displayed in the list for a row,
     * given the row's position within the list.
     * 
     * @param position - the nth row of the view list
     * @param convertView If provided, then there is a View object to reuse
     * @param parent is the parent container
     * 
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
         // ViewHolder pattern adapted slightly for ExpandedListView for animation
         ViewHolder holder;
         // A recycled view is reused only if its holder was not flagged by a delete; otherwise the
         // full row layout is inflated again and a new holder is attached as its tag.
         if (convertView == null || ((ViewHolder) convertView.getTag()).needsInflating) {
              convertView = mInflater.inflate(mLayout, null);
              holder = new ViewHolder();
              holder.v = convertView.findViewById(mId);
              convertView.setTag(holder);
         }else{
              holder = (ViewHolder) convertView.getTag();
         }
         final View view = holder.v;
         
         final UserCardModel card = getItem(position);
         Log.d(TAG, "getView() -- getting view for card: " + card);
         final String cardType = card.getType();
         final String cardTitle = card.getTitle();
         final String colorHex = card.getColorScheme().getHexColor();
         
         // Card edit work item
         final TextView cardTitleTextView = ((TextView)holder.v.findViewById(R.id.card_edit_drag_item_content));
         cardTitleTextView.setText(cardTitle);
         View underline = (View)holder.v.findViewById(R.id.card_underline);
         
         // Color.parseColor throws IllegalArgumentException for a string it cannot read; the error
         // is logged and reported, and the underline keeps whatever background it already had.
         try {
        	 underline.setBackgroundColor(Color.parseColor(colorHex));
         } catch (Exception e) {
        	 Log.e(TAG ,  e);
        	 Crashlytics.log("Error in setting background color..." + e);
        	 Crashlytics.logException(e);
         }
         
         // The position is captured at bind time; deleteRow passes it on as the index where undo
         // will reinsert the card.
         final Integer pos = position;
         ImageButton deleteCardIcon = (ImageButton)holder.v.findViewById(R.id.card_edit_drag_item_delete_card_icon);
         View.OnClickListener deleteCardPressListener = new View.OnClickListener() {
				       @Override
				       public void onClick(View v) {
				         try{
				           deleteRow(view, card, pos);
				           Log.d(TAG, "deleteCardIcon::onClick() -- *** DELETE CARD type=" + cardType);
				         }catch(Exception e) {
				           Log.e(TAG, "Exception while parsing JSON", e);
				         }
				       }
				     };
				     
        deleteCardIcon.setOnClickListener(deleteCardPressListener );
        
        final ImageButton editCardBtn = (ImageButton)holder.v.findViewById(R.id.card_edit_drag_item_edit_card_icon);
        // A card with no settings, or a settings count of zero or less, hides the edit button with
        // INVISIBLE, so the row keeps its layout space.
        if (card.getSettings() == null || card.getSettings().getCount() <= 0) {
        	editCardBtn.setVisibility(View.INVISIBLE);
        } else {
        	final String cardId = card.getCard_id();
        	final String card_title = card.getTitle();
        	
        	editCardBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.debugToast(mContext, "Launching settings for " + card_title);
					Intent intent = new Intent(mContext, ConfigureCardActivity.class);
					Bundle b = new Bundle();
					b.putString("cardtype", cardType);
					b.putString("card_id", cardId);
					b.putString("title", card_title);
					// The theme sent to the settings screen comes from the global default
					// preference, not from this card's own colour scheme.
					b.putString("theme", GlobalPreferences.getHexColor(GlobalPreferences.KEY_DEFAULT_THEME, GlobalPreferences.DEFAULT_THEME));
					intent.putExtras(b);
					// The intent goes through TaskStackBuilder with its parent stack, so Back from
					// ConfigureCardActivity returns through the parent activity that is declared
					// for it.
					TaskStackBuilder
						.create(mContext)
						.addNextIntentWithParentStack(intent)
						.startActivities();
				}
			});
    		editCardBtn.setVisibility(View.VISIBLE);
        }
        
        // undoLastRemove sets mEntryToAnimate; clearing it before animating means only the first
        // bind after an undo plays the expand animation.
        if (card.equals(mEntryToAnimate)) {
             // Linger the entry that we just undid
             Log.v(TAG, "getView() -- animating view expantion");
             mEntryToAnimate = null;
             expandRow(convertView, null);
        }
        return convertView;
    }

    /**
     * Only the animation is started here; the removal, undo bookkeeping and dirty flag wait for
     * onAnimationEnd, so the row stays in the adapter while it shrinks.
     */
    private void deleteRow(final View view, final UserCardModel entry, final int position) {
    	Animation.AnimationListener al = new Animation.AnimationListener() {
    		@Override
    		public void onAnimationStart(Animation animation) {
            }
    		
    		@Override
            public void onAnimationRepeat(Animation animation){
	        }
    		
    		@Override
	        public void onAnimationEnd(Animation animation) {
	        	// The undo record is stored before remove(), and remove() refreshes the list. The
	        	// cast requires the adapter's context to be an EditCardsActivity, or a
	        	// ClassCastException is thrown here.
	        	addItemForUndo(entry, position);
	            remove(entry);
	            
	            ((EditCardsActivity)mContext).mDirty = true;
	            ((EditCardsActivity)mContext).showUndoBar(entry);

	            // The flag goes on the holder of the collapsed view, so the next getView that
	            // receives this view inflates a fresh row.
	            final ViewHolder holder = (ViewHolder)view.getTag();
	            holder.needsInflating = true;
	        }       
    	};
    	collapseRow(view, al);
	}
    
    /**
     * Collapses a row with animation.
     * 
     * @param valueView
     *            the row's view
     * @param al
     *            if wanting to instrument the animation, can pass a optional {@link Animation.AnimationListener}
     */
    private void collapseRow(final View valueView, Animation.AnimationListener al) {
        // The start height is read once. For example, with 120 px at interpolatedTime 0.25, the
        // height becomes 120 - 30 = 90, and it falls toward 0 as the animation advances.
        final int initialHeight = valueView.getMeasuredHeight();
        Animation anim = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// On the last frame the height param is set back to its start value without a
				// layout request; the row is removed in onAnimationEnd and its view is inflated
				// again.
				if (interpolatedTime == 1)
				{
					valueView.getLayoutParams().height = initialHeight;
				} else
				{
					valueView.getLayoutParams().height = initialHeight - (int)(initialHeight* interpolatedTime);
					valueView.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};
        if(al != null)
        	anim.setAnimationListener(al);
        anim.setDuration(ANIMATION_DURATION);
        valueView.startAnimation(anim);
   }
    
   /**
    * Plays the row_expand animation resource on the whole row view. This is the reverse effect
    * after an undo reinserts the card.
    */
   private void expandRow(View v, Animation.AnimationListener al) { 
	    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.row_expand);
	    v.startAnimation(animation);
    }
    
    /**
     * Put the most recently removed entry to the cache since it has the
     * potential to be undone.
     */
    public void addItemForUndo(UserCardModel entry, int position) {
         Log.d(TAG, "addItemForUndo -- START");
         this.mEntryToUndo = entry;
         this.mIndexToUndo = position;
    }
    
    /** Undo an entry removal */
    public void undoLastRemove() {
         Log.d(TAG, "undoLastRemove -- undoing last delete item");
         // The stored entry is cleared after reinserting, so a second undo call does nothing until
         // another delete happens.
         if (mEntryToUndo != null) {
              insert(mEntryToUndo, mIndexToUndo);
              this.mEntryToAnimate = mEntryToUndo;
              mEntryToUndo = null;
         }
    }
    
}
