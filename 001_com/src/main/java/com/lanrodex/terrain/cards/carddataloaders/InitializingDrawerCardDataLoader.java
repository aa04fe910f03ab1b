/*
 * Shows a fixed "Initializing Terrain Cards" placeholder page instead of real card content.
 * loadData ignores any contact lookup and hands the static HTML below to updateCardData, then
 * renders.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;

import com.lanrodex.terrain.data.ContactSearchResultDal;
import com.lanrodex.terrain.data.ContactSearchResultModel;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.List;

public class InitializingDrawerCardDataLoader extends AbstractContactCardDataLoader {
    private static final String TAG = InitializingDrawerCardDataLoader.class.getSimpleName();

    private final static String HTML_STR = "<html>"
        + "<head>"
        + "<style>@font-face{font-family: AauxNextRegular;src: url('file:///android_asset/fonts/AAUXNEXTRegular.otf');}"
        + "body {font-family:AAUXNEXTRegular;color: #666666;}</style>"
        + "</head>" + "<body>" + "<div style='padding-top:20px;text-align:center;'>"
        + "Initializing Terrain Cards..." + "<br/><br/>"
        + "<img src='file:///android_asset/loading.gif' alt='Initializing Terrain Cards'/></div>"
        + "<body>"
        + "</html>";

    public InitializingDrawerCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
    }

    /**
     * Supplies recent contacts, passing false to ContactSearchResultDal unchanged.
     */
    protected List<ContactSearchResultModel> getContacts() {
        return ContactSearchResultDal.loadRecentContacts(getContext(), false);
    }

    @Override
    public void loadData() {
        // The card data is set before rendering so the render step sees the placeholder HTML.
        updateCardData(HTML_STR);
        renderDataToTemplate();
    }

    @Override
    protected void onLoadTaskCancelled() { }
}
