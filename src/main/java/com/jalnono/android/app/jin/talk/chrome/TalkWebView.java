package com.jalnono.android.app.jin.talk.chrome;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;

/**
 * One browser tab of MainActivity. Its TalkChromeClient reports progress, title and favicon and
 * opens and closes tabs; a page of a blocked host is not loaded; a page loaded goes into the
 * history. In privacy mode nothing of the pages is cached or kept in the history.
 */
public class TalkWebView extends WebView {
    private final TalkChromeClient chromeClient;
    private String title;
    private Bitmap favicon;

    public TalkWebView(Context context, ProgressBar progressBar) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // getActivity() casts the context, so this view must be built with the MainActivity as its
        // context. Without privacy mode the default cache mode stays.
        if (getActivity().isPrivacyMode()) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        this.chromeClient = new TalkChromeClient(context, this, progressBar);
        setWebChromeClient(this.chromeClient);
        setWebViewClient(new WebViewClient() {
            // every API level comes here (the request form calls this one)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so a link to a blocked host is stopped
                // and the message is shown instead.
                return isBlocked(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page is handed to the activity; what goes into the history is
                // decided there.
                getActivity().recordHistory(TalkWebView.this, url);
            }
        });
    }

    public MainActivity getActivity() {
        // Throws ClassCastException if the view was built with any other context.
        return (MainActivity) getContext();
    }

    public TalkChromeClient getChromeClient() {
        return this.chromeClient;
    }

    /** Loads the page unless its host is blocked. */
    @Override
    public void loadUrl(String url) {
        // Loads the app starts itself don't pass through shouldOverrideUrlLoading, so the block
        // check is repeated here.
        if (!isBlocked(url)) {
            super.loadUrl(url);
        }
    }

    /**
     * Shows the blocked message as a side effect, once per blocked attempt.
     */
    private boolean isBlocked(String url) {
        if (getActivity().isBlockedUrl(url)) {
            getActivity().showMessage(getContext().getString(R.string.browser_blocked_txt, url));
            return true;
        }
        return false;
    }

    /** The page title, shown as the screen's title while this tab is shown. */
    public void setTitle(String title) {
        this.title = title;
        // A background tab only keeps its title; the screen title changes only for the tab being
        // shown.
        if (getActivity().getWebView() == this) {
            getActivity().setTitle(title);
        }
    }

    public String getTitle() {
        return this.title;
    }

    /** The page's icon, kept for the bookmarks. */
    public void setFavicon(Bitmap favicon) {
        this.favicon = favicon;
    }

    /**
     * Returns the icon set by the chrome client, not the one WebView keeps itself.
     */
    @Override
    public Bitmap getFavicon() {
        return this.favicon;
    }
}
