package com.lanrodex.terrain.cards.carddataloaders;

import android.annotation.SuppressLint;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Analytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory class that creates the data loader for each user card in the terrain user
 * interface.
 */
public class CardDataLoaderFactory {
    private static final String TAG = CardDataLoaderFactory.class.getSimpleName();

    /* create data loader with default false for the animation flag */
    public static AbstractCardDataLoader makeNewDataLoader(Context context, UserCardModel card) {
        // Delegates with loadingAnim set to false; the flag is not used by the overload below.
        return makeNewDataLoader(context, card, false);
    }

    /* create data loader for the card, falling back to a web card if no native loader exists */
    public static AbstractCardDataLoader makeNewDataLoader(Context context, UserCardModel card, boolean loadingAnim) {
        // The class name is null when the card type is empty, and Class.forName then throws
        // NullPointerException, which the generic catch turns into a web card.
        String className = makeDataLoaderClassName(card);

        /* initialize the data loader, the card is webcard if the class doesn't exist */
        AbstractCardDataLoader dataLoader = null;
        boolean isWebCard = false;
        String cType = card.getType();

        Log.v(TAG, "^^^ LOADER_DEBUG: START: makeNewDataLoader: trying to instantiate card with class " + className);

        try {
            Class<?> cardClass = Class.forName(className);
            // Every native loader must declare a public (Context, UserCardModel) constructor; if
            // it does not, the card falls back to a web card.
            Constructor<?> cardConstructor = cardClass.getConstructor(Context.class, UserCardModel.class);
            dataLoader = (AbstractCardDataLoader) cardConstructor.newInstance(context, card);
            Log.d(TAG, "LOADER_DEBUG: makeNewDataLoader: Instantiated native card: " + cardClass.getName());
        } catch (ClassNotFoundException e) {
            // An unknown type is the normal route to a web card, so nothing is logged for it.
            isWebCard = true;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "LOADER_DEBUG: makeNewDataLoader: Error while initializing card " + cType, e);
            isWebCard = true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "LOADER_DEBUG: makeNewDataLoader: Error while initializing card " + cType, e);
            isWebCard = true;
        } catch (InstantiationException e) {
            Log.e(TAG, "LOADER_DEBUG: makeNewDataLoader: Error while initializing card " + cType, e);
            isWebCard = true;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "LOADER_DEBUG: makeNewDataLoader: Error while initializing card " + cType, e);
            isWebCard = true;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "LOADER_DEBUG: makeNewDataLoader: Error while initializing card " + cType, e);
            isWebCard = true;
        } catch (Exception e) {
            Log.e(TAG, "LOADER_DEBUG: makeNewDataLoader: Error while initializing card " + cType, e);
            isWebCard = true;
            // 6 is the error priority level
            Crashlytics.log(6, TAG, "" + cType);
            Crashlytics.logException(e);
        }

        /* check if the card is a webcard or wtfcard */
        if (dataLoader == null) {

            /* WEB CARD */
            if (isWebCard) {
                dataLoader = new WebCardDataLoader(context, card);
                Log.d(TAG, "LOADER_DEBUG: makeNewDataLoader: Instantiated web card: " + cType);
            /* WTF CARD */
            } else {
                Log.wtf(TAG, "LOADER_DEBUG: makeNewDataLoader: cardView is null and its not a webCard: " + cType);
                Analytics.trackError(context, "Card Not Found", cType, null);
            }
        }

        Log.v(TAG, "^^^ LOADER_DEBUG: END: makeNewDataLoader: trying to instantiate card with class " + className);

        // May return null, so callers must handle a missing loader.
        return dataLoader;
    }

    /**
     * Determines the class name for the data loader from the UserCardModel by going through the
     * following steps:
     *
     * 1. If the card is a external native card, use the default native card data loader.
     * 2. Transform the card type string from the UserCardModel by removing
     *    all spaces, underscores and capitalizing the first character.
     * 3. Append the string "CardDataLoader" and prepend the package name
     *    "com.lanrodex.terrain.cards.carddataloaders." to the string.
     *
     * @param card the UserCardModel from whose card-type we want to determine the class name
     * @return the name of the appropriate data loader class
     */
    @SuppressLint("DefaultLocale")
    private static String makeDataLoaderClassName(UserCardModel card) {
        Log.d(TAG, "NATIVE: makeDataLoaderClassName() -- START");
        Log.v(TAG, "NATIVE: makeDataLoaderClassName() -- card: " + card);
        String className = null;
        // If the card is external native, use the default ExternalNativeCardDataLoader ...
        if (card.isExternalNative()) {
            Log.d(TAG, "NATIVE: makeDataLoaderClassName() -- card is native " +
                    "using native card data loader: " + card);
            className = "com.lanrodex.terrain.cards.carddataloaders." +
                    ExternalNativeCardDataLoader.class.getSimpleName();
        // ... otherwise, use the data loader for the particular card
        } else {
            String cardName = card.getType();
            if(StringUtils.isEmpty(cardName)) {
                Log.e(TAG, "NATIVE: ERROR: cardName is null, can't create classname.");
            } else {
                // remove any underscores, and spaces, and capitalize the first letter of the card name
                cardName = cardName.replace("_", "");
                cardName = cardName.replace(" ", "");
                // A type made only of underscores or spaces is non-empty but becomes empty here,
                // and charAt(0) then throws.
                String capitol = Character.toString(cardName.charAt(0)).toUpperCase();
                className = capitol + cardName.substring(1, cardName.length());
                className = "com.lanrodex.terrain.cards.carddataloaders." +
                        className + "CardDataLoader";
            }
        }
        Log.d(TAG, "NATIVE: makeDataLoaderClassName() -- className=" + className);
        return className;
    }
}
