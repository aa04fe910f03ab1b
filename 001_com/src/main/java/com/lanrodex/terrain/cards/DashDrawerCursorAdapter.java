/*
 * Binds a cursor of user cards to a list, one CardWebView per row. getView reads the row into a
 * UserCardModel and, on first use, builds the view through CardWebViewFactory and adds the
 * JavaScript bridge. It then reloads HTML only when the card id, timestamp or position differs
 * from what the row's ViewHolder last recorded. Inside a scrolling DashListView the load goes to
 * loadHtmlTask, which waits for scrolling to stop; otherwise loadHTMLInWebview runs at once and
 * renders templated cards with Mustache first. mAnimate gives each position a one-shot entry
 * animation that setAnimation can set again.
 */
package com.lanrodex.terrain.cards;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.DashListView;
import com.lanrodex.terrain.DashWebViewJSInterface;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Helper;

import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DashDrawerCursorAdapter  extends SimpleCursorAdapter
{
    private static final String TAG = DashDrawerCursorAdapter.class.getSimpleName();
    /**
     * Static, so every adapter instance shares the context of the most recently constructed one.
     * The static loadHTMLInWebview uses it for height injection, and getView casts it to Activity,
     * so it must be an Activity.
     */
    private static Context mContext;
     
    /**
     * Column names for querying the user card list; assigned in the static block below.
     */
    public static final String[] USER_CARD_LIST_PROJECTION;
    public static final String ENCODING = "utf-8";
    public static final String MIME_TYPE = "text/html";
        
    /**
     * One flag per position; true means the next getView for that position plays the entry
     * animation once. Its length is fixed from getCount() in the constructor.
     */
    private boolean[] mAnimate;
        
    static
    {
        String[] projection = {
                "_id",
                "title",
                "type",
                "card_data",
                "template",
        };
        
        USER_CARD_LIST_PROJECTION = projection;
    }
    
    public DashDrawerCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
    {
    	// The last argument is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, which registers
    	// mChangeObserver on the cursor so that data changes reach onContentChanged.
    	// registerObserver and unregisterObserver toggle that same observer.
    	super(context, layout, c, from, to, 2);
        Log.d(TAG, "DashDrawerCursorAdapter() -- START");
        mContext = context;
        mAnimate = new boolean[getCount()];
    }
    
    @Override
    public void notifyDataSetChanged()
    {
        Log.d(TAG, "notifyDataSetChanged() -- START");
        super.notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetInvalidated()
    {
        Log.d(TAG, "notifyDataSetInvalidated() -- START");
        super.notifyDataSetInvalidated();
    }
    
    @Override
    public Cursor swapCursor(Cursor newCursor)
    {
        Log.d(TAG, "swapCursor() -- START");
        Log.d(TAG, "swapCursor() -- newCursor: "+(newCursor == null ? "null" : newCursor.hashCode()));
        return super.swapCursor(newCursor);
    }
    
    @Override
    public void changeCursor(Cursor newCursor)
    {
        Log.d(TAG, "changeCursor() -- START");
        super.changeCursor(newCursor);
    }
    
    /**
     * Because types equal positions, the list recycles a view only back into the same position, so
     * convertView in getView is either null or a view that was built for that row.
     */
    @Override
    public int getItemViewType(int position)
    {
        // each position gets its own view type
        return position;
    }
    
    @Override
    public int getViewTypeCount() 
    {
        Log.d(TAG, "ViewTypeCount() -- count is "+getCount());
        // Must exceed the largest type returned. For example, 5 cards give types 0 to 4 and a
        // count of 6, while an empty cursor still reports 1, the minimum a list accepts.
        return Math.max(getCount()+1, 1);
    }
    
    
    @Override
    protected void onContentChanged()
    {
        Log.d(TAG, "onContentChanged() -- START");
        
        // Unlike the default, this never requeries; it only notifies the list so it rebinds from
        // the current cursor.
        notifyDataSetChanged();
    
    }
    
    public void unregisterObserver()
    {
        Log.d(TAG,"unregisterObserver() -- START");
        try
        {
            // Android's observable throws IllegalStateException when asked to remove an observer
            // it does not hold, so a repeated call only logs. mCursor must be non-null.
            mCursor.unregisterContentObserver(mChangeObserver);
        }
        catch(IllegalStateException e)
        {
            Log.d(TAG,"unregisterObserver() -- no observer registered");
        }
    }
    
    public void registerObserver()
    {
        Log.d(TAG,"registerObserver() -- START");
        try
        {
            // Registering the same observer twice throws IllegalStateException, which is caught,
            // so a second call only logs.
            mCursor.registerContentObserver(mChangeObserver);
        }
        catch (IllegalStateException e)
        {
            Log.d(TAG,"registerObserver() -- observer already registered");
        }
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        Log.d(TAG, "getView() -- ************ START ************");
        Log.v(TAG, "getView() -- position: "+position);
        long starttime = System.currentTimeMillis();
        Cursor cursor = getCursor();
        
        try
        {
	        // A closed or empty cursor, or a position it cannot reach, yields a blank view: the
	        // recycled one if there is one, otherwise a CardWebView with a null card, which has no
	        // click listeners.
	        if(cursor.isClosed() 
	                || cursor.getCount() <= 0 
	                || !cursor.moveToPosition(position))
	        {
	            Log.e(TAG,"getView() -- couldn't move cursor to position: "+position);
	            if (convertView == null)
	            {
	                convertView = new CardWebView(mContext, null);
	            }
	            
	            return convertView;
	        }
        }
        catch(IllegalStateException e)
        {
            // Same fallback when the cursor throws IllegalStateException, plus a debug toast.
            Log.e(TAG,"getView() -- couldn't move cursor to position: "+position);
            Log.debugToast(mContext, "Problem with cursor, using convertView");
            
            convertView = (convertView == null)?new CardWebView(mContext, null):convertView;
            
            return convertView;
            
        }
        
        // Reads the row the cursor was just moved to, so this must come after moveToPosition.
        UserCardModel card = new UserCardModel(cursor);
        Log.v(TAG, "getView() -- card: "+card);
        ViewHolder holder;
        
        if (convertView == null) 
        {
        	Log.d(TAG, "getView() -- creating new convertview");
        	// A new view gets its entry animation from the factory, then JavaScript and a
        	// DashWebViewJSInterface bound to this card. A recycled view keeps the bridge it was
        	// given when it was built.
        	convertView = CardWebViewFactory.makeNewCardWebView(mContext, card, true);
        	// A fresh holder has card_id null, timestamp 0 and position 0, so the check below
        	// always loads HTML into a new view.
        	holder = new ViewHolder();
        	convertView.setTag(holder);
        	
        	((CardWebView) convertView).getSettings().setJavaScriptEnabled(true);
            DashWebViewJSInterface jsInterface = new DashWebViewJSInterface(mContext, null, (Activity) mContext, convertView, card);
    		((CardWebView)convertView).addJavascriptInterface(jsInterface, "DashWebViewJSInterface");
        }
        else 
        {
        	holder = (ViewHolder)convertView.getTag();
        }
        
        // to be on the safe side, we will reset this here
        if (convertView != null && convertView instanceof CardWebView)
        {
        	// Keeps the card that the view's click listeners read in line with this row, comparing
        	// by card id with the null-safe StringUtils.equals.
        	CardWebView webView = (CardWebView) convertView;
        	UserCardModel usercard = webView.getUserCard();
        	if (usercard == null) 
        	{
        		Log.d(TAG, "getView() -- user card in webview is null, replacing with one from cursor: "+card);
        		webView.setUserCard(card);
        	}
        	else
        	{
        		String cardId = usercard.getCard_id();
        		if (!StringUtils.equals(cardId, card.getCard_id())) 
        		{
        			Log.d(TAG, "getView() -- user card in webview mismatch, replacing with one from cursor: "+card);
        			webView.setUserCard(card);
        		}
        	}
        }
        
        Log.d(TAG, "getView() -- card (" + card.getType() +") timestamp: + "+card.getTimestamp()+" holder timestamp: "+holder.timestamp);
        // Reloads only when something differs from what the holder last loaded. For example, the
        // same id and position with a timestamp going from 100 to 200 reloads, while the same id,
        // timestamp and position keep the HTML already in the view. A null id always reloads, and
        // the id comparison ignores case.
        if (card.getCard_id() == null
        	|| !card.getCard_id().equalsIgnoreCase(holder.card_id)
        	|| card.getTimestamp() != holder.timestamp
        	|| position != holder.position
        ) 
        {
           
        	Log.v(TAG, "getView() -- reloading html for holder.card_id: "+holder.card_id+" card: "+card);
			if (parent instanceof DashListView) 
			{
				// The holder carries everything a deferred load needs, because the static
				// loadHtmlTask reads only its holder.
				holder.position = position;
				holder.convertView = (convertView instanceof CardWebView) ? (CardWebView)convertView : new CardWebView(mContext, card);
				holder.cardData = card.getData();
				holder.userCardModel = card;
				holder.parent = (DashListView)parent;
				
				// While the list is scrolling, loading waits in the background task; when the list
				// is idle it happens right away.
				if (((DashListView) parent).isScrolling()) {
					Log.d(TAG, "getView() -- scrolling, so creating a new HTML load task");
					new loadHtmlTask(position, holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					Log.d(TAG, "getView() -- idle, so setting HTML immediately");
					loadHTMLInWebview((CardWebView)convertView, card.getData(), card);
				}
			}
			else {
				Log.d(TAG, "getView() -- setting html");
				loadHTMLInWebview((CardWebView)convertView, card.getData(), card);
			}
        }

    	// Animates only with hardware acceleration on, then clears the flag, so the position
    	// animates once until setAnimation sets it again.
    	if (!GlobalPreferences.HW_ACCELERATION_DISABLED && mAnimate[position]) 
    	{
    		Log.d(TAG, "getView() -- animating view position: " + position);
			CardWebViewFactory.addAnimation(mContext, (CardWebView) convertView, 0);
			mAnimate[position] = false;
    	}
        
		// Recorded after any load, so the next call compares against what this view now shows. A
		// pending task also checks holder.position against its own position.
		holder.card_id = card.getCard_id();
		holder.timestamp = card.getTimestamp();
		holder.position = position;
		convertView.setBackgroundColor(Color.TRANSPARENT);
        
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "getView() -- ************ END ************ time to execute for "+card.getTitle()+": " + (endTime-starttime) + " ms");
        return convertView;
    }
    
    /**
     * Loads the html string as a string in the provided webview. 
     * @param view
     * @param html
     */
    protected static void loadHTMLInWebview(CardWebView view, String html, UserCardModel usercard)
    {
    	// usercard must be non-null, because its type is read before view and html are checked.
    	long starttime = System.currentTimeMillis();
    	
        // inject max-height for networks that may be sensitive to it
    	if (GlobalPreferences.HW_ACCELERATION_DISABLED &&
    			(usercard.getType().equals("reddit") ||
  			      usercard.getType().equals("calendar") ||
  			      usercard.getType().equals("bluetooth") ||
  			      usercard.getType().equals("facebooknews"))) 
    	{
    		Log.d(TAG, "HW Acceleration is disabled, will inject max height on " + usercard.getType());
    		// Uses the static mContext, which belongs to the most recently constructed adapter.
    		html = Helper.injectMaxHeight(html, mContext);
    	}
    	
        if (view != null && html != null)
        {
            Log.d(TAG,"loadHTMLInWebview() -- @@@@@@@@@@@@@@@@@@ START: id=" + usercard.getCard_id() + ", type=" + usercard.getType());
            // Need to check if this is an external card by checking datasource type.
            // If so, take raw data and apply the given template to get HTML.
            // Without a template, an external card's data is the HTML it shows (the install link).
            UserCardModel.Datasource ds = usercard.getDatasource();
            // Template rendering needs all three: a datasource, a datasource type of exactly
            // "android", and a non-empty template. Otherwise html passes through unchanged.
            if (ds != null && "android".equals(ds.type) && !TextUtils.isEmpty(usercard.getTemplate())) {
                String template = usercard.getTemplate();
                Log.vlongStr(TAG,"loadHTMLInWebview() -- @@@@@@@@@@ RAW DATA: " + usercard.getData());
                Log.vlongStr(TAG,"loadHTMLInWebview() -- @@@@@@@@@@ TEMPLATE: " + template);
                Template tmpl = Mustache.compiler().compile(template);
                try {
                    // Every backslash is removed before JSON parsing, e.g. {\"a\":\"b\"} becomes
                    // {"a":"b"}. The keys of the parsed map become the template's variable names.
                    String data = usercard.getData().replace("\\","");
                    HashMap<String, Object> dmap = new ObjectMapper().readValue(data, HashMap.class);
                    html = tmpl.execute(dmap);
                    Log.vlongStr(TAG,"loadHTMLInWebview() -- @@@@@@@@@@ DATA: " + data);
                    Log.vlongStr(TAG,"loadHTMLInWebview() -- @@@@@@@@@@ FINAL HTML: " + html);
                } catch (Exception e) {
                    // On any parsing or rendering failure, html keeps the card data that was
                    // passed in.
                    Log.e(TAG,"loadHTMLInWebview() -- ERROR: " + e);
                }
            }
            else {
                Log.vlongStr(TAG,"loadHTMLInWebview() -- @@@@@@@@@@ ORIGINAL HTML (" + usercard.getType() + ") : " + html);
            }
            
        	// The base URL is the HTML's hash followed by the current minute, e.g. hash 12345 at
        	// minute 7 gives "123457", so it changes with the content and with the clock minute.
        	String url = html.hashCode() + "" + Calendar.getInstance().get(Calendar.MINUTE);
            
            view.loadDataWithBaseURL(url, html, MIME_TYPE,
                            ENCODING, null);
            
            long endtime = System.currentTimeMillis();
            Log.d(TAG,"@@@@@@@@@@@@@@@@@@ END: loadHTMLInWebview() -- time to load html (" + html.length() + " bytes) for card: "+usercard.getTitle()+" was: "+ (endtime-starttime) + " ms");
        }
    }
    
    public void setAnimation(boolean animate)
    {
        Log.d(TAG, "setAnimation() -- animate: "+animate);
        // Sets the flag for positions 0 to getCount()-1; getView clears each flag after animating.
        for (int i = 0; i < getCount(); i++) 
        {
            mAnimate[i] = animate;
        }
    }
    
    /**
     * card_id, timestamp and position describe what the view last loaded; convertView, cardData
     * and userCardModel are the inputs for a deferred load.
     */
    private class ViewHolder
    {
        public DashListView parent;
        public String card_id;
        public long timestamp;
        public int position;
        CardWebView convertView;
        String cardData;
        UserCardModel userCardModel;
    }
    
    /**
     * doInBackground only waits, polling the parent list every 500 ms for at most 10 tries, about
     * 5 seconds; onPostExecute then loads on the UI thread. For example, if scrolling stops after
     * 1.2 s, the wait ends after 3 sleeps.
     */
    private static class loadHtmlTask extends AsyncTask<String, String, String>
    {
        private int mPosition;
        private ViewHolder mHolder;
        
        public loadHtmlTask(int position, ViewHolder holder)
        {
            mPosition = position;
            mHolder = holder;
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
        	Log.d(TAG, "loadHTMLInWebView -- onPostExecute");
        	// Skips the load if the holder has since been rebound to another position, so stale
        	// HTML never overwrites the view.
        	if (mHolder.position == mPosition) {
        		loadHTMLInWebview(mHolder.convertView, mHolder.cardData, mHolder.userCardModel);
        	}
        }
        
        @Override
        protected String doInBackground(String... params) 
        {
        	if (mHolder != null && mHolder.parent != null) {
        		// try 10 times, then time out
    			int tries = 0;
    			while (mHolder.parent.isScrolling() && tries < 10) 
    			{
    				try {
    					Log.d(TAG, "Parent is scrolling... sleep for 500ms");
        				Thread.sleep(500);
        				tries++;
    				} catch (InterruptedException e) {
    					Log.d(TAG, e.toString());
    					// An interruption ends the wait early; the result is ignored either way.
    					return null;
    				}
    			}
        	}
        	return null;
        }
    }
}
