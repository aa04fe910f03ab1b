/*
 * Supplies the frequent-contacts card: the inherited contact-card loader asks getContacts for its
 * entries, and this class answers with the frequent contacts from ContactSearchResultDal.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;

import com.lanrodex.terrain.data.ContactSearchResultDal;
import com.lanrodex.terrain.data.ContactSearchResultModel;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.List;

public class FrequentcontactsCardDataLoader extends AbstractContactCardDataLoader {
    private static final String TAG = FrequentcontactsCardDataLoader.class.getSimpleName();

    public FrequentcontactsCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
    }

    @Override
    protected List<ContactSearchResultModel> getContacts() {
        // The false flag is passed to ContactSearchResultDal unchanged; this class changes nothing
        // else it inherits.
        return ContactSearchResultDal.loadFrequentContacts(getContext(), false);
    }
}
