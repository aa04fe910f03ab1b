/*
 * Drives one card's refresh: loadCardData runs the subclass's loadData on AsyncTask's thread pool,
 * and the subclass renders its values through renderTemplate, which may first fetch the card
 * type's Mustache template from the Dash backend. Rendered HTML, or a stock empty or error page,
 * is written onto the card and saved through UserCardDal. Each loader reports to its batch
 * transaction exactly once through finishedLoading, when the task ends or, for loaders that set
 * mDelayedFinishedLoadingCall, when they call it. Template freshness is tracked per card type in
 * GlobalPreferences.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.dash.sdk.location.LocationUtils;
import com.lanrodex.dash.sdk.location.SavedLocation;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Constants;
import com.samskivert.mustache.Mustache;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loads one card's data and renders it into the HTML the cards drawer shows: loadData runs on a
 * background thread, renders through the card's Mustache template and stores the HTML with the
 * card, which the drawer then shows. The batch that asked for it learns when the card is done.
 */
public abstract class AbstractCardDataLoader {
    private static final String TAG = AbstractCardDataLoader.class.getSimpleName();

    /**
     * Stock page for cards with no template to render: grey, centred text.
     */
    private static final String EMPTY_HTML = "<!DOCTYPE html><html><body style='text-align:center;color:#666666'>"
            + "Nothing to show yet.</body></html>";

    protected final Context mContext;
    protected final UserCardModel mCard;
    /** Where fetched templates are handed, for loaders that fetch one. */
    protected Handler mHandler;
    /**
     * Starts as the template stored with the card and is replaced when a fresh one arrives.
     */
    protected String mTemplate;
    /**
     * Filled in by checkCacheForTemplate as a side effect.
     */
    protected long mTemplateLastRefreshed;
    /** Set by loaders whose answer comes later; they call finishedLoading themselves. */
    protected boolean mDelayedFinishedLoadingCall;

    private static final int TEMPLATE_TIMEOUT_SECONDS = 30;

    /**
     * Set by loadCardData; while it is null, finishing tells no one.
     */
    private UserCardHelper.BatchUpdateTransaction mTransaction;
    /**
     * Guards finishedLoading so the batch is stepped once even when both the error path and
     * onPostExecute reach it.
     */
    private boolean mFinished;

    public AbstractCardDataLoader(Context context, UserCardModel card) {
        mContext = context;
        mCard = card;
        mTemplate = card.getTemplate();
    }

    public Context getContext() {
        return mContext;
    }

    /** Gets the card's data and renders it. */
    public abstract void loadData();

    /**
     * Renders the data loadData got through the card's template; loaders whose data come
     * rendered have nothing to do here.
     */
    public void renderDataToTemplate() {
    }

    /** The load was cancelled before it finished. */
    protected abstract void onLoadTaskCancelled();

    /** Loads the card in the background for the batch, which is told when the card is done. */
    public void loadCardData(UserCardHelper.BatchUpdateTransaction transaction) {
        // Kept before the task starts so finishedLoading, called from either thread, can find it.
        mTransaction = transaction;
        // THREAD_POOL_EXECUTOR lets several cards load at once instead of queueing on AsyncTask's
        // serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    loadData();
                } catch (RuntimeException e) {
                    Log.e(TAG, "loadCardData() -- " + mCard.getType(), e);
                    setErrorView(e.toString());
                    finishedLoading(false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Loaders that answer later set this flag and call finishedLoading themselves; for
                // the rest, the background work ending means the card is done.
                if (!mDelayedFinishedLoadingCall) {
                    finishedLoading(true);
                }
            }

            @Override
            protected void onCancelled() {
                // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so this is
                // the only report a cancelled task makes.
                onLoadTaskCancelled();
                finishedLoading(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Renders the card's own template with these values. A template missing or older than the
     * refresh window is fetched first: off the UI thread the loader waits for it, on the UI
     * thread the card is rendered once it arrives.
     */
    protected void renderTemplate(final Object templateParams) {
        // A fresh held template is rendered straight away on the calling thread.
        if (checkCacheForTemplate()) {
            renderTemplate(mTemplate, templateParams);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the loader cannot block, so rendering moves into the handler and
            // runs when the answer arrives; an answer with a non-zero code still renders, with the
            // template already held.
            fetchTemplate(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    keepTemplate(msg);
                    renderTemplate(mTemplate, templateParams);
                }
            }, true);
        } else {
            // Off the main thread the worker waits on a latch; the handler still uses the main
            // looper because pool threads have no looper of their own.
            final CountDownLatch done = new CountDownLatch(1);
            fetchTemplate(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    keepTemplate(msg);
                    done.countDown();
                }
            }, true);
            try {
                // The wait ends after 30 seconds even with no answer, and its result is ignored:
                // rendering then uses whatever template is held, and an empty one gives the empty
                // view. The latch also makes the main thread's write to mTemplate visible here.
                done.await(TEMPLATE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.w(TAG, "renderTemplate() -- interrupted");
            }
            renderTemplate(mTemplate, templateParams);
        }
    }

    /** Keeps the template of a backend answer with the card, and when it was fetched. */
    private void keepTemplate(Message msg) {
        try {
            // Code 0 is the only one treated as success; any other leaves the held template and
            // refresh time unchanged.
            if (msg.what == 0) {
                // Expects data to be JSON whose cards array holds the template as card_data of its
                // first element; any other shape lands in the catch before anything is changed.
                mTemplate = new JSONObject(((Bundle) msg.obj).getString("data"))
                        .getJSONArray("cards").getJSONObject(0).getString("card_data");
                mCard.setTemplate(mTemplate);
                // The refresh time is stamped only after a template was parsed and stored on the
                // card.
                GlobalPreferences.setLong(getTemplateCacheKey(), System.currentTimeMillis());
            }
        } catch (Exception e) {
            Log.e(TAG, "keepTemplate() -- " + mCard.getType(), e);
        }
    }

    /** Renders a Mustache template with these values into the card's HTML; none shows the empty view. */
    public void renderTemplate(String template, Object templateParams) {
        if (TextUtils.isEmpty(template)) {
            setEmptyView();
            return;
        }
        // defaultValue("") makes missing or null variables render as empty text instead of failing
        // the render.
        updateCardData(Mustache.compiler().defaultValue("").compile(template).execute(templateParams));
    }

    /** Stores the card's HTML; the drawer shows it. */
    protected void updateCardData(String html) {
        mCard.setData(html);
        UserCardDal.updateCard(mContext, mCard, true);
    }

    protected void setEmptyView() {
        updateCardData(EMPTY_HTML);
    }

    protected void setErrorView(String error) {
        // The message is HTML-escaped so characters such as < and & show as text; a null error
        // prints as "null".
        updateCardData("<!DOCTYPE html><html><body style='text-align:center;color:#b71c1c'>"
                + TextUtils.htmlEncode(String.valueOf(error)) + "</body></html>");
    }

    /** The card is done; its batch is told once. */
    protected synchronized void finishedLoading(boolean success) {
        // Synchronized because the error path calls it on a worker thread while onPostExecute and
        // onCancelled call it on the main thread.
        if (mFinished) {
            return;
        }
        mFinished = true;
        Log.d(TAG, "finishedLoading() -- " + mCard.getType() + ", success=" + success);
        if (mTransaction != null) {
            // Each loader contributes exactly one step to its batch.
            mTransaction.step();
        }
    }

    /** How much larger than the baseline the card is drawn: the screen's density. */
    protected double getMultiplier() {
        // For example 2.0 on a 320 dpi screen; sent to the backend with each template request.
        return mContext.getResources().getDisplayMetrics().density;
    }

    /** Where the time of the card type's last fetched template is kept. */
    protected String getTemplateCacheKey() {
        // One key per card type, so every card of a type shares one refresh time: type X gives
        // TEMPLATE_LAST_REFRESHED_X.
        return "TEMPLATE_LAST_REFRESHED_" + mCard.getType();
    }

    /** True while the card has a template fetched within GlobalPreferences.TEMPLATE_REFRESH_WINDOW. */
    protected boolean checkCacheForTemplate() {
        // A type never fetched reads 0, which makes the elapsed time the whole current epoch time.
        mTemplateLastRefreshed = GlobalPreferences.getLong(getTemplateCacheKey(), 0);
        // Both must hold: a template is present, and it was fetched less than the window ago.
        return !TextUtils.isEmpty(mTemplate)
                && System.currentTimeMillis() - mTemplateLastRefreshed < GlobalPreferences.TEMPLATE_REFRESH_WINDOW;
    }

    /** Asks the backend for the card type's template; the handler gets the result code and its data. */
    protected void fetchTemplate(final Handler handler, boolean forceRefresh) {
        // The last saved location; its coordinates go with the request.
        SavedLocation location = LocationUtils.getLastSavedLocation(mContext);
        try {
            DashManager.getInstance(mContext, Constants.ENV, "YOUR_DASH_PROJECT_KEY", "YOUR_DASH_PROJECT_SECRET")
                    .getCardTemplate(new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            handler.obtainMessage(resultCode, resultData).sendToTarget();
                        }
                    }, forceRefresh, mCard.getType(), mCard.getCard_id(), getMultiplier(),
                            location.getLatitude(), location.getLongitude());
        } catch (Exception e) {
            Log.e(TAG, "fetchTemplate() -- " + mCard.getType(), e);
        }
    }
}
