/*
 * Shows one web page full screen. Its title and URL are passed through fragment arguments by
 * newInstance and read back in initData. Each onResume loads the URL without a slide-in, and the
 * back arrow slides the page off to the right and then finishes the host activity.
 */
package qsbk.app.werewolf.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.widget.SoundClickListener;

public class WebFragment extends WebViewContainerFragment {
    private String mTitle;
    private String mUrl;
    private Activity mActivity;

    public static WebFragment newInstance(String title, String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is kept so the back animation can finish it once the slide ends. It stays
        // null if the context is not an Activity.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_webview_container;
    }

    @Override
    protected void initView() {
        super.initView();
        // Header, close button and back arrow are shown here, undoing the base class, which hides
        // the header and close button in its initView.
        mHeader.setVisibility(View.VISIBLE);
        findViewById(R.id.close).setVisibility(View.VISIBLE);
        ivBack.setVisibility(View.VISIBLE);
        mWebViewContainer.setBackgroundColor(0xff303b63);
        // This listener stays in place because onResume passes false for isScroll, and only the
        // sliding path in the base class rebinds the back arrow.
        ivBack.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(mHeader, "translationX", 0, ScreenUtils.getScreenWidth()),
                        ObjectAnimator.ofFloat(mWebViewContainer, "translationX", 0, ScreenUtils.getScreenWidth()));
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mActivity != null) {
                            mActivity.finish();
                        }
                    }
                });
                animatorSet.setDuration(300);
                animatorSet.start();
            }
        });
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments();
        mTitle = bundle.getString("title");
        mUrl = bundle.getString("url");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the page reloads each time the fragment comes back.
        showWebViewContainer(mUrl, mTitle, false);
    }
}
