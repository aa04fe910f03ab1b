/*
 * Supplies the contacts card with the device's recent contacts: its only override, getContacts,
 * returns ContactSearchResultDal.loadRecentContacts for the loader's context with the flag set to
 * false, and everything else about loading comes from AbstractContactCardDataLoader.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.ContactSearchResultDal;
import com.lanrodex.terrain.data.ContactSearchResultModel;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.List;

public class ContactsCardDataLoader extends AbstractContactCardDataLoader {
    private static final String TAG = ContactsCardDataLoader.class.getSimpleName();

    public ContactsCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
        Log.d(TAG, "ContactsCardDataLoader() -- START");
    }

    @Override
    protected List<ContactSearchResultModel> getContacts() {
        Log.d(TAG, "getContacts() -- START");
        return ContactSearchResultDal.loadRecentContacts(getContext(), false);
    }
}
