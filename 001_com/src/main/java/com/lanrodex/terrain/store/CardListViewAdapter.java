/*
 * Binds store cards to list rows, each with a thumbnail, title, description, install count and an
 * add button. Rows are recycled through a ViewHolder kept in the view's tag, and every bind resets
 * the image and button state for the card now shown. The add button's label doubles as its state:
 * for a card already added, a dialog asks for confirmation before card.addCard runs again, and
 * each add switches the button to its added look.
 */
package com.lanrodex.terrain.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.utils.DownloadImageTask;
import com.torvorio.R;

public class CardListViewAdapter extends ArrayAdapter<NativeCardStoreActivity.StoreCard> {

    private static final String TAG = CardListViewAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private Context mContext;
    private Drawable mPlusIcon;
    private Drawable mCheckIcon;

    /**
     * Passes 0 as the resource id because getView inflates store_card itself rather than using
     * ArrayAdapter's default views.
     */
    public CardListViewAdapter(Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
        mContext = context;

        // Preload the image icons
        mPlusIcon = mContext.getResources().getDrawable(R.drawable.plus_icon);
        mCheckIcon = mContext.getResources().getDrawable(R.drawable.check_icon);

        // Set the bounds for the images
        mPlusIcon.setBounds(0, 0, 70, 70);
        mCheckIcon.setBounds(0, 0, 70, 70);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView() -- position: " + position);
        final NativeCardStoreActivity.StoreCard card = getItem(position);
        final View view;

        final ViewHolder holder;

        // A new row is inflated and its child views looked up once; recycled rows reuse those
        // lookups from the tag.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.store_card, null);

            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.card_thumb);
            holder.nameTextView = (TextView) view.findViewById(R.id.card_name);
            holder.descriptionTextView = (TextView) view.findViewById(R.id.card_description);
            holder.installsTextView = (TextView) view.findViewById(R.id.card_installs);
            holder.addButton = (LinearLayout) view.findViewById(R.id.add_button);
            // One image holder per row view, reused on every later bind of that view.
            holder.holder = new DownloadImageTask.Holder();

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // The image holder is pointed at this row's image view and current position on every bind,
        // since a recycled view may now show a different card.
        holder.holder.imageView = holder.imageView;
        holder.holder.position = position;
        // Cleared so a recycled row doesn't keep the previous card's picture until getImage
        // supplies the new one.
        holder.imageView.setImageDrawable(null);

        // Button state comes from whether the user already has this card, so a recycled row never
        // keeps another card's added look.
        setAddButtonAdded(UserCardHelper.hasStoreCard(mContext, card), holder.addButton);

        card.getImage(mContext, holder.holder);
        holder.nameTextView.setText(card.getTitle());
        holder.descriptionTextView.setText(card.getDescription());
        // Example: 12 installs shows "12 Installs".
        holder.installsTextView.setText(card.getInstalls() + " Installs");

        // Setup onClickListener for the add button
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d(TAG, "addButton::onClick() -- START");
                TextView addButtonText = (TextView) ((LinearLayout) v).findViewById(R.id.add_button_text);
                // Compares the shown label with the added string, so the state is read from the
                // button itself, including the change addCard makes.
                if (addButtonText.getText().equals(mContext.getResources().getString(R.string.card_store_add_button_added_string))) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    addCard(card, v);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // Yes adds the card a second time; No just closes the dialog.
                    builder.setMessage("You've already added this card. Add another one?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                } else {
                    addCard(card, v);
                }
            }
        });

        return view;
    }

    /**
     * Adds through the adapter's context, then marks the clicked button as added without rebinding
     * the row.
     */
    private void addCard(NativeCardStoreActivity.StoreCard card, View v) {
        card.addCard(getContext());
        setAddButtonAdded(true, (LinearLayout) v);
    }

    /**
     * Expects a layout holding add_button_text and add_button_icon; switches background, text
     * colour, label and icon together between the default and added sets.
     */
    private void setAddButtonAdded(boolean added, LinearLayout ll) {
        TextView addButtonText = (TextView) ll.findViewById(R.id.add_button_text);
        ImageView addButtonIcon = (ImageView) ll.findViewById(R.id.add_button_icon);
        if (added) {
            ll.setBackgroundResource(R.drawable.card_store_button_added_background_selector);
            addButtonText.setTextColor(mContext.getResources().getColorStateList(R.color.card_store_button_added_text_color_selector));
            addButtonText.setText(R.string.card_store_add_button_added_string);
            addButtonIcon.setImageResource(R.drawable.card_store_button_added_icon_selector);
        } else {
            ll.setBackgroundResource(R.drawable.card_store_button_default_background_selector);
            addButtonText.setTextColor(mContext.getResources().getColorStateList(R.color.card_store_button_default_text_color_selector));
            addButtonText.setText(R.string.card_store_add_button_default_string);
            addButtonIcon.setImageResource(R.drawable.card_store_button_default_icon_selector);
        }
    }

    /**
     * Caches the row's child views and its image holder so findViewById runs only when a row is
     * inflated.
     */
    private static class ViewHolder {
        public ImageView imageView;
        public TextView nameTextView;
        public TextView descriptionTextView;
        public TextView installsTextView;
        public LinearLayout addButton;
        public DownloadImageTask.Holder holder;
    }
}
