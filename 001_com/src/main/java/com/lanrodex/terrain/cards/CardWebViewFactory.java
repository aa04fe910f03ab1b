/*
 * Builds the web view for a card. It picks a class name from the card's type, creates that class
 * by reflection through its public (Context, UserCardModel) constructor, and falls back to a plain
 * CardWebView if that fails. Every view it returns gets list-row layout params and hidden
 * scrollbars, plus the listview_reload animation when asked. DashDrawerCursorAdapter calls it with
 * animation on whenever it builds a new row view.
 */
package com.lanrodex.terrain.cards;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Analytics;
import com.torvorio.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class CardWebViewFactory 
{
    private static final String TAG = CardWebViewFactory.class.getSimpleName();

    /**
     * Returns a new card web view, without animating
     * @param context
     * @param card
     * @return
     */
    public static CardWebView makeNewCardWebView(Context context, UserCardModel card)
    {
    	return makeNewCardWebView(context, card, false);
    }
    
    
    /**
     * Makes a CardWebView from a user card model.
     * 
     * @param context the context in which to create the webview
     * @param card the card that holds information about what to display
     * @return a newly created CardWebView
     */
    @SuppressWarnings("unchecked")
	public static CardWebView makeNewCardWebView(Context context, UserCardModel card,
            boolean addAnimation)
    {
        Log.v(TAG, "makeNewCardWebView() -- making web view for card: "+card);
        // The class depends only on the card type: "facebooknews" starts with "facebook" and
        // yields FacebookCardWebView, while "reddit" yields CardWebView. The card and its type
        // must be non-null, because this runs outside the try block.
        String className = makeCardWebViewClassName(card);
        String cType = card.getType();
        CardWebView cardView = null;
        boolean isWebCard = false;

		Log.v(TAG, "makeNewCardWebView: trying to instantiate card with class " + className);

		try
        {
			Class<? extends CardWebView> clazz = (Class<? extends CardWebView>) Class.forName(className);
			Constructor<? extends CardWebView> constructor;

			// getConstructor finds only public constructors whose parameters are exactly (Context,
			// UserCardModel), and both card view classes declare one.
			constructor = clazz.getConstructor(new Class[]{Context.class, UserCardModel.class});
			Log.d(TAG, "makeNewCardWebView: constructor: " + constructor.toString());
			Log.d(TAG, "makeNewCardWebView: constructor: " + constructor.getModifiers());
			cardView = constructor.newInstance(context, card);

			Log.d(TAG, "makeNewCardWebView: Instantiated native card: " + clazz.getName());
		} 
		catch (ClassNotFoundException e1) 
		{
			// A missing class is not logged. Like every other failure below, it only sets
			// isWebCard so that the plain CardWebView fallback runs.
			isWebCard = true;
		}
		catch (NoSuchMethodException e) {
			isWebCard = true;
			Log.e(TAG, "makeNewCardWebView: Error while initializing card " + cType, e);
		}
		catch (IllegalArgumentException e) {
			isWebCard = true;
			Log.e(TAG, "makeNewCardWebView: Error while initializing card " + cType, e);
		}
		catch (InstantiationException e) {
			isWebCard = true;
			Log.e(TAG, "makeNewCardWebView: Error while initializing card " + cType, e);
		}
		catch (IllegalAccessException e) {
			isWebCard = true;
			Log.e(TAG, "makeNewCardWebView: Error while initializing card " + cType, e);
		}
		catch (InvocationTargetException e) {
			isWebCard = true;
			Log.e(TAG, "makeNewCardWebView: Error while initializing card " + cType, e);
		}
		catch (Exception e) {
			isWebCard = true;
			Log.e(TAG, "makeNewCardWebView: Error while initializing card " + cType, e);
			// Only this catch-all branch also reports to Crashlytics, sending the card type as the
			// message together with the exception itself.
			Crashlytics.log(6, TAG, cType + "");
			Crashlytics.logException(e);
		}

        if (cardView == null && isWebCard)
        {
        	// The base class renders the card's HTML with the default link, long-press and console
        	// handling.
        	cardView = new CardWebView(context, card);
        	Log.d(TAG, "makeNewCardWebView: Instantiated web card: " + cType);
        }
        else if (cardView == null) 
        {
        	Log.wtf(TAG, "makeNewCardWebView: cardView is null and its not a webCard: " + cType);
        	Analytics.trackError(context, "Card Not Found", cType, null);
        }
        
        // layout stuff
        if(cardView != null)
        {
            // Layout params are applied before the optional animation, which starts on the view at
            // once.
            applyParams(context, cardView);
        	if (addAnimation)
        	{
        		addAnimation(context, cardView, 0);
        	}
        }

        return cardView;
    }
    
    /**
     * Generates the class name of the WebView we will instantiate for the provided card.
     * 
     * @param card the card whose type decides the class
     * @return the class name to instantiate as CardWebView for the card's type
     */
    private static String makeCardWebViewClassName(UserCardModel card)
    {
        Log.d(TAG, "makeCardWebViewClassName() -- START");
        Log.v(TAG, "makeCardWebViewClassName() -- card: "+card);
        
        // Defaults to the base class, so every type without the prefix gets a plain CardWebView.
        // The prefix check is case-sensitive.
        String className = CardWebView.class.getName();
        // only do this for facebook
        if(card.getType().startsWith("facebook"))
        {
            className = FacebookCardWebView.class.getName();
        }
        
        return className;
    }
    
    public static  void addAnimation(Context context, CardWebView cardView, int position) 
    {
    	// Loads the animation resource anew on every call and starts it on the view immediately;
    	// the adapter also calls this for views it already holds.
    	Animation animation = AnimationUtils.loadAnimation(context, R.anim.listview_reload);
    	cardView.startAnimation(animation);
    }

    private static void applyParams(Context context, CardWebView cardView)
    {
        cardView.setVerticalScrollBarEnabled(false);
        cardView.setHorizontalScrollBarEnabled(false);
        // Sizes the view as a list row, with full parent width and height wrapped to its content.
        // AbsListView.LayoutParams is the params type a list expects on its children.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(lp);
    }

}
