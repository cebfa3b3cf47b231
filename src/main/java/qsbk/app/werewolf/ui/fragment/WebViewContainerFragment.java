/*
 * Provides a web view panel that subclasses open with showWebViewContainer and close with the back
 * key or the back arrow. The panel slides in from the right edge over 300 ms, or appears at once
 * when no slide is asked for, and a spinner stays up until the page finishes loading. While the
 * panel is visible, lifecycle and hidden-state changes are forwarded to the web view, and each
 * time it becomes active a local bg_music_stop broadcast is sent. The header shows the given title
 * or the page's own title, cut to ten characters, and getCustomTitle supplies the text while the
 * panel is closed.
 */
package qsbk.app.werewolf.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.core.web.ui.QsbkWebView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.widget.WaitingProgressView;
import qsbk.app.werewolf.widget.SoundClickListener;

public abstract class WebViewContainerFragment extends RxSupportFragment {
    protected ImageView ivBack;
    protected TextView tvTitle;
    protected QsbkWebView mWebView;
    protected WaitingProgressView mLoading;
    protected View mWebViewContainer, mHeader;

    @Override
    protected void initView() {
        mHeader = findViewById(R.id.web_header);
        // Header and close button start hidden. The panel's own visibility comes from the layout,
        // and every lifecycle check below reads it.
        mHeader.setVisibility(View.GONE);
        findViewById(R.id.close).setVisibility(View.GONE);
        ivBack = (ImageView) findViewById(R.id.back);
        tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(getCustomTitle());

        mWebView = (QsbkWebView) findViewById(R.id.webview);
        mWebView.setBackgroundColor(AppHelper.getColor(R.color.transparent));
        // setMixedContentMode exists only from API 21, so older devices keep their default
        // handling of http content on https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebViewContainer = findViewById(R.id.webview_container);
        mLoading = (WaitingProgressView) findViewById(R.id.loading);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The web view is resumed, and the music stopped, only while the panel is showing, so a
        // closed panel stays paused.
        if (mWebViewContainer.getVisibility() == View.VISIBLE) {
            mWebView.onResume();
            stopHomeBgMusic();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebViewContainer.getVisibility() == View.VISIBLE) {
            mWebView.onPause();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mWebViewContainer.getVisibility() == View.VISIBLE) {
            if (hidden) {
                mWebView.onPause();
            } else {
                mWebView.onResume();
                stopHomeBgMusic();
            }
        }
    }

    /**
     * Not a framework override: the host must forward key events here. A true result means the
     * back press closed the panel.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebViewContainer.getVisibility() == View.VISIBLE) {
                animator(false);
                handle = true;
            }
        }
        return handle;
    }

    public void showWebViewContainer(String url, String title) {
        showWebViewContainer(url, title, true);
    }

    public void showWebViewContainer(String url, final String title, boolean isScroll) {
        // A null or empty url does nothing, leaving visibility and title unchanged.
        if (!TextUtils.isEmpty(url)) {
            if (isScroll) {
                animator(true);
            } else {
                mWebViewContainer.setVisibility(View.VISIBLE);
            }
            // Titles over ten characters are cut; for example, a twelve-character title shows its
            // first ten characters followed by "...". A null title clears the text.
            if (title != null && title.length() > 10) {
                tvTitle.setText(title.substring(0, 10) + "...");
            } else {
                tvTitle.setText(title);
            }
            mLoading.setVisibility(View.VISIBLE);
            mLoading.startLoading();
            // A new client is set on each call, so only the latest title decides whether
            // onPageFinished falls back to the page's own title.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (TextUtils.isEmpty(title)) {
                        String title = view.getTitle();
                        if (title != null && title.length() > 10) {
                            tvTitle.setText(title.substring(0, 10) + "...");
                        } else {
                            tvTitle.setText(title);
                        }
                    }
                    mLoading.stopLoading();
                    mLoading.setVisibility(View.GONE);
                }
            });
            mWebView.loadUrl(url);
        }
    }

    private void animator(boolean isShow) {
        AnimatorSet animatorSet = new AnimatorSet();
        if (isShow) {
            // Opening stops the music, makes the panel visible and resumes the web view before
            // sliding the header and panel from one screen width to zero.
            stopHomeBgMusic();
            mWebViewContainer.setVisibility(View.VISIBLE);
            mWebView.onResume();
            mHeader.setVisibility(View.VISIBLE);
            ivBack.setVisibility(View.VISIBLE);
            // Each time the panel opens, the back arrow is rebound to close it.
            ivBack.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    animator(false);
                }
            });
            animatorSet.playTogether(ObjectAnimator.ofFloat(mHeader, "translationX", ScreenUtils.getScreenWidth(), 0),
                    ObjectAnimator.ofFloat(mWebViewContainer, "translationX", ScreenUtils.getScreenWidth(), 0));
        } else {
            ivBack.setVisibility(View.GONE);
            // Closing pauses the web view at once and hides the panel 300 ms later, matching the
            // slide-out duration, so the panel stays visible while it moves off screen.
            mWebView.onPause();
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideWebViewContainer();
                }
            }, 300);
            animatorSet.playTogether(ObjectAnimator.ofFloat(mHeader, "translationX", 0, ScreenUtils.getScreenWidth()),
                    ObjectAnimator.ofFloat(mWebViewContainer, "translationX", 0, ScreenUtils.getScreenWidth()));
        }
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    protected void hideWebViewContainer() {
        // Restores the title to getCustomTitle, which returns null unless a subclass overrides it.
        tvTitle.setText(getCustomTitle());
        mHeader.setVisibility(View.GONE);
        mWebViewContainer.setVisibility(View.GONE);
    }

    protected String getCustomTitle() {
        return null;
    }

    private void stopHomeBgMusic() {
        Intent intent = new Intent("bg_music_stop");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
