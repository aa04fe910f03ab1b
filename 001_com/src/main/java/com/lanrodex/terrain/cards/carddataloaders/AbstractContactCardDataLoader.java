/*
 * Fills a contact card with at most eight frequent contacts. loadData fetches the list through
 * getContacts and copies up to MAX_CONTACTS entries into mContacts. It then renders them under the
 * field name contacts. Subclasses can override getContacts to supply a different list.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.ContactSearchResultDal;
import com.lanrodex.terrain.data.ContactSearchResultModel;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContactCardDataLoader extends AbstractCardDataLoader {
    private static final String TAG = AbstractContactCardDataLoader.class.getSimpleName();
    private static final int MAX_CONTACTS = 8;

    /****************/
    /* Model Fields */
    /****************/
    private List<ContactSearchResultModel> mContacts;

    /****************/
    /** Overrides */
    /****************/
    public AbstractContactCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
    }

    @Override
    public void loadData() {
        List<ContactSearchResultModel> listContacts = getContacts();
        // The list is replaced on every load rather than appended to.
        mContacts = new ArrayList<ContactSearchResultModel>();
        if(listContacts!= null && listContacts.size() > 0) {
            // Keeps indices 0 to 7: twelve contacts give eight and three give three. A null or
            // empty source gives an empty list, so rendering always has a list.
            for(int i=0; i< listContacts.size() && i<= (MAX_CONTACTS-1); i++) {
                mContacts.add(listContacts.get(i));
            }
        }
        renderDataToTemplate();
    }

    protected List<ContactSearchResultModel> getContacts() {
        Log.d(TAG, "getContacts() -- START");
        return ContactSearchResultDal.loadFrequentContacts(getContext(), false);
    }

    @Override
    public void renderDataToTemplate() {
        Log.d(TAG, "renderDataToTemplate() -- START");
        renderTemplate(new Object() {
            Object contacts = mContacts;
        });
    }

    @Override
    protected void onLoadTaskCancelled() {
    }
}
