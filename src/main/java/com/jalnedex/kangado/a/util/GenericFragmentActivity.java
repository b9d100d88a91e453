package com.jalnedex.kangado.a.util;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.FriendsDialog;

import com.jalnedex.kangado.a.R;

/**
 * Hosts a fragment chosen by the "type" extra in a plain screen with a toolbar. "connect" shows
 * the signed-in user's friends and pending invitations (FriendsDialog, embedded rather than shown
 * as a dialog). Any other type opens nothing and the screen closes.
 */
public class GenericFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_fragment);

        Toolbar toolbar = findViewById(R.id.generic_toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String type = getIntent().getStringExtra("type");
        if (!"connect".equals(type)) {
            finish();
            return;
        }
        // hostMode 1 makes FriendsDialog title this activity; userId 0 selects the own list.
        FriendsDialog friends = FriendsDialog.newInstance(1, 0L);
        friends.setShowsDialog(false);
        // replace, run at once, also drops a copy restored from saved state, which would come back
        // without its host mode.
        getFragmentManager().beginTransaction()
                .replace(R.id.generic_fragment_container, friends, "connect")
                .commit();
        getFragmentManager().executePendingTransactions();
    }
}
