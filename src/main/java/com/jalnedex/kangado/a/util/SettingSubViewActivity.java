/*
 * Shows one sub-screen whose toolbar back icon closes it, configured by the extras form_url,
 * form_title and form_type of the launching Intent. A form_type of 9 hides the WebView and plays
 * form_url in the VideoView. Any other value, or 8 when the extra is absent, loads form_url
 * through KangoUtils.appendDarkMode into the WebView with JavaScript and images enabled, showing
 * the progress bar until the page first becomes visible.
 */
package com.jalnedex.kangado.a.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.R;

/**
 * URL を WebView で表示する、または動画を再生する画面
 */
public class SettingSubViewActivity extends AppCompatActivity {

    /**
     * Only 9 selects video playback; every other value selects the web page path.
     */
    int formType;
    WebView webView;
    VideoView videoView;
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_sub_form);

        // Toolbarのナビゲーションアイコンに戻るボタンを表示
        Toolbar toolbar = findViewById(R.id.sub_form_toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity returns to whichever screen started it.
                finish();
            }
        });

        Intent intent = getIntent();
        String form_url = intent.getStringExtra("form_url");
        // タイトルを設定
        if (intent.getStringExtra("form_title") != null) {
            // Without this extra the activity keeps its default title.
            setTitle(intent.getStringExtra("form_title"));
        }
        formType = intent.getIntExtra("form_type", 8);
        webView = findViewById(R.id.sub_webview);
        progressBar = findViewById(R.id.sub_progress_bar);
        videoView = findViewById(R.id.video_view);

        // WebView 設定
        if (formType != 9) {
            webView.setWebViewClient(new UrlInterceptClient());
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // findViewById returns null when the layout has no view with this id, so the bar is
            // null-checked before use.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageCommitVisible (WebView view, String url) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            webView.loadUrl(KangoUtils.appendDarkMode(form_url));
        } else {
            // 動画再生
            webView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(form_url));
            // Places the video surface above the window so other views do not cover it.
            videoView.setZOrderOnTop(true);
            videoView.start();
        }

    }

    /**
     * Returning false from shouldOverrideUrlLoading makes the WebView load the requested link
     * itself instead of handing it to another app.
     */
    private class UrlInterceptClient extends WebViewClient {

        /**
         * 常に false を返し、URL を WebView 内で読み込む
         */
        private boolean shouldBlockUrl(Uri uri) {
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldBlockUrl(request.getUrl());
        }

    }
}
