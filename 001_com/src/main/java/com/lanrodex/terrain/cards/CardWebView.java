/*
 * A WebView that shows one user card and hands its interactions to UserCardClickHelper. Link taps
 * go to onClick with the tapped URL, a long press opens the options dialog, and page console
 * output goes to the log. The listeners read mUserCard when they fire, so setUserCard redirects
 * later clicks to the new card without registering anything again.
 */
package com.lanrodex.terrain.cards;

import android.content.Context;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.torvorio.R;

public class CardWebView extends WebView 
{
    private static final String TAG = CardWebView.class.getSimpleName();
    private UserCardModel mUserCard;

    public CardWebView(Context context, UserCardModel usercard) 
    {
        super(context);
        initialize(context, usercard);
    }

    private void initialize(Context context, UserCardModel usercard) 
    {
        // The card must be stored before registerClickHandler runs, because that method returns
        // early on a null card; a view built with a null card, like the adapter's fallback views,
        // gets no listeners at all.
        mUserCard = usercard;
        registerClickHandler(context);
        this.setContentDescription(context.getResources().getString(R.string.card_desc));
        
        if (GlobalPreferences.HW_ACCELERATION_DISABLED) 
        {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    
    public UserCardModel getUserCard()
    {
        return mUserCard;
    }
    
    public void setUserCard(UserCardModel usercard)
    {
        mUserCard = usercard;
    }
    
    /**
     * Default handler, can be overridden to handle clicks in a specific type of card.
     * @param context
     */
    protected void registerClickHandler(final Context context) 
    {
        // Runs from the constructor, so an override in a subclass executes before that subclass's
        // own fields are initialized.
        if(context == null || mUserCard == null)
            return;
        
        Log.d(TAG, "registerClickHandler() -- for card: "+mUserCard.getTitle());
        this.setWebViewClient(new WebViewClient() 
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
                Log.d(TAG, "shouldOverrideUrlLoading() + loading url: "+url);
                
                UserCardClickHelper.onClick(context, mUserCard, url);
                // Returning true keeps the WebView from navigating by itself, so every link in the
                // card's HTML is handled only by UserCardClickHelper.
                return true;
            }
        });

        // A long press shows the card's options.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UserCardClickHelper.showOptionsDialog(context, mUserCard, true);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            // Easy catch-all for online JS scripts to print to the dash log for debugging.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d(TAG,
                                    "**** DashWebViewJSInterface JS onConsoleMessage: " + cm.sourceId() + ":"
                                                    + cm.lineNumber() + ":" + cm.message());
                    // Returning true marks the message as handled, so the WebView does no console
                    // logging of its own.
                    return true;
            }
    });
    }
}
