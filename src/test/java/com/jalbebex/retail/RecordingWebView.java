package com.jalbebex.retail;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every URL loaded into a WebView, so that each "javascript:" document event that a plugin
 * fires with webView.loadUrl reaches the page in order (ShadowWebView keeps only the last one).
 * Registered for every run in robolectric.properties.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        synchronized (loadedUrls) {
            loadedUrls.add(url);
        }
        super.loadUrl(url);
    }
}
