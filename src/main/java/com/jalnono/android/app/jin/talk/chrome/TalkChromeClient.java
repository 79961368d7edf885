/*
 * Links a TalkWebView to its host activity for browser chrome events: load progress, titles and
 * favicons, pop-up windows, geolocation prompts, file choosing and fullscreen video. Several
 * handlers pass work on to MainActivity and skip it when the constructor's context is not one.
 * Fullscreen works as a pair of calls. onShowCustomView saves the orientation, system UI flags and
 * brightness, puts the video in a black container on the window's decor view and keeps the screen
 * on. onHideCustomView removes that container and restores what was saved, so the saved fields
 * only mean something between those two calls.
 */
package com.jalnono.android.app.jin.talk.chrome;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.jalnono.android.app.jin.MainActivity;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.ui.BrightnessOverlay;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.ImageUtils;

public class TalkChromeClient extends WebChromeClient {
    private TalkWebView webView;
    private Context context;
    /**
     * Changed only through setKeepScreenOn, so it is true exactly while a custom view is shown.
     */
    private boolean fullscreen = false;
    /**
     * Stays null when the context is not a MainActivity; the window, file chooser and bookmark
     * paths check it before use.
     */
    private MainActivity activity;
    private ProgressBar progressBar;
    private View customView;
    private CustomViewCallback customViewCallback;
    /**
     * The orientation, system UI flags and keep-screen preference captured by onShowCustomView,
     * which onHideCustomView puts back.
     */
    private int savedOrientation;
    private int savedSystemUiVisibility;
    private float savedBrightness;
    private boolean previousKeepScreenOn;
    private ImageView orientationButton;
    private FrameLayout fullscreenContainer;
    /**
     * One shared match-parent params object, used both for the video inside the container and for
     * the container on the decor view.
     */
    private static final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public TalkChromeClient(Context context, TalkWebView webView, ProgressBar progressBar) {
        super();
        if (context instanceof MainActivity)
            activity = (MainActivity)context;
        this.context = context;
        this.webView = webView;
        this.progressBar = progressBar;
    }
    // Keeps the screen on while in fullscreen; on leaving, only clears the flag if the user setting does not keep it on.
    private void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // previousKeepScreenOn is read from preferences before fullscreen starts, so leaving
            // fullscreen leaves the flag set when the user setting wants it.
            if (!previousKeepScreenOn)
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        fullscreen = keepOn;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
    @Override
    public Bitmap getDefaultVideoPoster(){
        // WebView shows this bitmap in place of a video that has no frame yet.
        return BitmapFactory.decodeResource(context.getResources(),
                android.R.drawable.spinner_background);
    }
    @Override
    public void onCloseWindow(WebView window) {
        if (activity != null)
            activity.closeWebView(webView);
    }
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                  Message resultMsg) {
        // Each early exit still returns true without sending resultMsg, so no pop-up WebView is
        // attached.
        if(resultMsg == null)
            return true;

        if(activity == null)
            return true;

        if(!webView.getActivity().canOpenNewWindow(null))
            return true;

        TalkWebView newWebView = activity.createWebView();
        if(newWebView != null) {
            // By the WebView contract, resultMsg.obj is a transport; setting the new view on it
            // and sending the message makes the pending window load into that view.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
        }

        return true;
    }
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        // When requestPermission returns true the origin is allowed at once; otherwise the lambda
        // allows it later, only if granted. A denial never invokes the callback, and retain=false
        // means the choice is not remembered by WebView.
        if (CountryCodes.requestPermission(context, 12,
                (granted) -> {
                    if (granted) {
                        callback.invoke(origin, true, false);
                    }
                }
        )) {
            // permission was granted.  invoke callback.
            callback.invoke(origin, true, false);
        }
    }
    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        try {
            // Teardown order matters: the flag is cleared, the container is detached and emptied,
            // and customView is nulled so the guard in onShowCustomView accepts the next video,
            // and only then is WebView told the view is hidden.
            setKeepScreenOn(false);
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.removeView(fullscreenContainer);
            fullscreenContainer.clearFocus();
            fullscreenContainer.removeAllViews();
            fullscreenContainer = null;
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            ((Activity)context).setRequestedOrientation(savedOrientation);
            decor.setSystemUiVisibility(savedSystemUiVisibility);
            WindowManager.LayoutParams attrs = ((Activity)context).getWindow().getAttributes();
            // Returns to the system brightness and drops any FULL_SCREEN_BRIGHT override set on
            // entry.
            attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            ((Activity)context).getWindow().setAttributes(attrs);
            webView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only the visible web view moves the shared bar, so pages loading in the background leave
        // it alone.
        if(webView != null && webView.isShown() && progressBar != null) {
            progressBar.setProgress(newProgress);
        }
    }
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {

        // Ignores icons that arrive for a URL other than the one this web view currently shows.
        if(!view.getUrl().equals(webView.getUrl()))
            return;

        webView.setFavicon(icon);

        if (activity != null) {
            TalkDatabase.BookmarkEntry bookmarkEntry = activity.findBookmark(webView.getUrl());
            // Fills a missing bookmark thumbnail with a copy of the icon; a thumbnail already
            // present is kept.
            if (bookmarkEntry != null && bookmarkEntry.thumbnail == null) {
                bookmarkEntry.thumbnail = ImageUtils.copyBitmap(icon);
                activity.updateBookmark(webView, bookmarkEntry);
            }
        }
    }
    @Override
    public void onReceivedTitle(WebView view, String title) {
        // A null title leaves the previous title in place.
        if(title != null)
            webView.setTitle(title);
    }
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; the user picks it with the on-screen button.
        onShowCustomView(view, callback);
    }
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            previousKeepScreenOn = AppPrefs.isKeepScreenOnEnabled(context);
            // Reads system brightness as 0..255 with 128 as default and scales it to 0..1, e.g.
            // 128 gives about 0.50.
            savedBrightness = (float)Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255F;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Only one custom view at a time: a second request is refused straight away by
                // reporting it hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // Captured before any change so onHideCustomView can restore the exact prior
                // state.
                savedOrientation = ((Activity) context).getRequestedOrientation();
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                savedSystemUiVisibility = decor.getSystemUiVisibility();

                // The button is created once and reused; its image and size are reset on each
                // entry.
                if(orientationButton == null) {
                    orientationButton = new ImageView(context);
                }

                orientationButton.setImageResource(R.drawable.ic_menu_always_landscape_portrait);
                orientationButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                WindowManager.LayoutParams attrs = ((Activity) context).getWindow().getAttributes();
                // -1 means no stored override. A stored 204 gives 204/255 = 0.8, which is applied
                // to the window and passed on to the overlay as its starting level.
                int brightness = AppPrefs.getInt(context, "FULL_SCREEN_BRIGHT", -1);
                if (brightness > -1) {
                    attrs.screenBrightness = (float) brightness / (float) 255;
                    ((Activity) context).getWindow().setAttributes(attrs);
                    savedBrightness = attrs.screenBrightness;
                }
                BrightnessOverlay brightnessOverlay = new BrightnessOverlay(context, view, savedBrightness);
                fullscreenContainer = new FullscreenContainer(context);


                // Add order sets the stacking order: video at the bottom, brightness overlay above
                // it, orientation button on top.
                fullscreenContainer.addView(view, fullscreenParams);
                fullscreenContainer.addView(brightnessOverlay);
                fullscreenContainer.addView(orientationButton);
                fullscreenContainer.setFocusableInTouchMode(true);
                fullscreenContainer.setFocusable(true);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                fullscreenContainer.setLayoutParams(params);
                decor.addView(fullscreenContainer, fullscreenParams);
                // Hides the status and navigation bars in sticky immersive mode, so a swipe only
                // shows them briefly.
                int uiOptions =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decor.setSystemUiVisibility(uiOptions);
                // Set only after the container is attached, since the guard above treats a
                // non-null customView as fullscreen already active.
                customView = view;
                setKeepScreenOn(true);
                customViewCallback = callback;

                if(orientationButton != null) {
                    // Cycles portrait -> landscape -> reverse landscape -> portrait.
                    orientationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // UNSPECIFIED and FULL_USER count as portrait, so the first tap goes
                            // to landscape; any other value falls through and leaves the
                            // orientation unchanged.
                            int requestedOrientation = ((Activity) context).getRequestedOrientation();
                            if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                    || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER) {
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            }
                            switch(requestedOrientation) {
                                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    break;
                                default:
                            }
                        }
                    });
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    /**
     * The black background fills the space around a video whose aspect ratio does not match the
     * screen.
     */
    private class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback <Uri[]>
            filePathCallback, FileChooserParams fileChooserParams) {

            if(activity == null)
                return false;

            // A chooser still waiting gets null first, so its page is not left without an answer
            // before the new callback replaces it.
            if(activity.filePathCallback != null) {
                activity.filePathCallback.onReceiveValue(null);
                activity.filePathCallback = null;
            }

            activity.filePathCallback = filePathCallback;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = fileChooserParams.createIntent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // setType replaces the MIME type from createIntent, so only images are offered
                // whatever the page asked for.
                intent.setType("image/*");
                try {
                    activity.startActivityForResult(intent, 3);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells WebView the callback will not be used, so the stored
                    // reference is dropped as well.
                    activity.filePathCallback = null;
                    return false;
                }
            }
            return true;
    }
}
