package com.jalnedex.kangado.a;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;

/**
 * Shows one image full screen. ChatActivity, ChildEntryActivity, ProfileActivity and
 * ProviderProfileActivity start it with "image_url" (String) and "image_title" (CharSequence,
 * the caller's title). The toolbar arrow and the back key close it; no result is returned.
 */
public class ChatImageViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_image_view);
        Toolbar imageToolbar = findViewById(R.id.imageToolbar);
        KangoUtils.setupToolbar(this, imageToolbar, true);
        imageToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ChatImageViewActivity.this.finish();
            }
        });

        final Intent intent = getIntent();
        CharSequence imageTitle = intent.getCharSequenceExtra("image_title");
        if (imageTitle != null) {
            setTitle(imageTitle);
        }

        // Loaded the same way the callers show the image, with the placeholder until it arrives.
        ImageView fullImage = findViewById(R.id.fullImage);
        KangoUtils.loadImage(fullImage, intent.getStringExtra("image_url"), AppState.getPlaceholderAvatar());
    }
}
