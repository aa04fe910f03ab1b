/*
 * Offers a single login button; pressing it tries to open the Facebook session from its cache,
 * returning RESULT_OK and closing on success. Otherwise the screen stays up, shows the unavailable
 * message and sets RESULT_CANCELED, so the caller sees cancelled if the user then backs out.
 */
package com.lanrodex.terrain.cards;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.torvorio.R;

/**
 * The Facebook cards' login screen. It signs in through the Facebook SDK's session; where no
 * session can be opened it says so and leaves the cards logged out.
 */
public class FacebookLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built in code: the message above the button, both centred.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        final TextView message = new TextView(this);
        message.setText(R.string.facebook_login_text);
        Button login = new Button(this);
        login.setText(R.string.facebook_login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.openActiveSessionFromCache(FacebookLoginActivity.this);
                // A null or unopened session counts as failure; the button can be pressed again.
                if (session != null && session.isOpened()) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    message.setText(R.string.facebook_login_unavailable);
                    setResult(RESULT_CANCELED);
                }
            }
        });
        layout.addView(message);
        layout.addView(login);
        setContentView(layout);
    }
}
