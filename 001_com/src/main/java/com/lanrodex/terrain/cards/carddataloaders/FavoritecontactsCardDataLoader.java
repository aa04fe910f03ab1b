/*
 * Fills the favorite-contacts card: it supplies the contact list from
 * ContactSearchResultDal.loadFavoriteContacts, and AbstractContactCardDataLoader handles the rest.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;

import com.lanrodex.terrain.data.ContactSearchResultDal;
import com.lanrodex.terrain.data.ContactSearchResultModel;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.List;

public class FavoritecontactsCardDataLoader extends AbstractContactCardDataLoader
{

    private static final String TAG = FavoritecontactsCardDataLoader.class.getSimpleName();

    public FavoritecontactsCardDataLoader(Context context, UserCardModel userCardModel)
    {
        super(context, userCardModel);
    }

    @Override
    protected List<ContactSearchResultModel> getContacts() {
        return ContactSearchResultDal.loadFavoriteContacts(getContext(), false);
    }

}
