/*
 * Index of game setups. Each of six entries opens a WebViewDialog titled with the setup name,
 * whose URL is ServerUrls.HELP_AREA_NEW formatted with a one-letter code. Slidr gives the screen a
 * swipe-to-dismiss gesture. The up button slides the root view off to the right and finishes when
 * that slide ends.
 */
package qsbk.app.werewolf.ui.help;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.WebViewDialog;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.utils.ServerUrls;
import qsbk.app.werewolf.widget.SoundClickListener;

public class HelpAreaIndexActivity extends ScreenShotListenActivity {

    /**
     * Starts the activity with no extra flags or transition handling.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, HelpAreaIndexActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help_area_index;
    }

    /**
     * Root of the layout, moved sideways by the up button's exit slide.
     */
    private View mRootView;

    @Override
    protected void initView() {
        mRootView = findViewById(R.id.root_view);

        // The close button is hidden here, so the up button and the swipe gesture are the exits
        // this screen adds.
        findViewById(R.id.iv_close).setVisibility(View.GONE);
        findViewById(R.id.area_standard_9).setOnClickListener(mListener);
        findViewById(R.id.area_standard_guard).setOnClickListener(mListener);
        findViewById(R.id.area_standard_idiot).setOnClickListener(mListener);
        findViewById(R.id.area_standard_wolf_king).setOnClickListener(mListener);
        findViewById(R.id.area_standard_black).setOnClickListener(mListener);
        findViewById(R.id.area_standard_robber_cupid).setOnClickListener(mListener);
    }

    @Override
    protected void initData() {
        // Slidr attaches with the shared config from JsonUtils before the title and header are set
        // up.
        Slidr.attach(this, JsonUtils.getSlidrConfig());
        setTitle("板子介绍");
        setUp();
        findViewById(R.id.iv_up).setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Moves the root from 0 to the full screen width over 300ms, so the content leaves
                // to the right.
                ObjectAnimator animator = ObjectAnimator.ofFloat(mRootView, "translationX", 0, ScreenUtils.getScreenWidth());
                animator.setDuration(300);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // finish waits for the animation to end, so the slide plays out before the
                        // activity closes.
                        finish();
                    }
                });
                animator.start();
            }
        });
    }

    private SoundClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            onViewClick(v);
        }
    };

    /**
     * Every case builds a fresh dialog, so tapping the same entry twice shows two dialogs. Unknown
     * ids do nothing.
     */
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.area_standard_9:
                // The format pattern gets a one-letter code per setup, here "N", and the dialog
                // loads the resulting URL.
                WebViewDialog dialog0 = new WebViewDialog(this, "9人标准局", String.format(ServerUrls.HELP_AREA_NEW, "N"));
                dialog0.show();
                break;
            case R.id.area_standard_robber_cupid:
                WebViewDialog dialog5 = new WebViewDialog(this, "12人盗丘局", String.format(ServerUrls.HELP_AREA_NEW, "T"));
                dialog5.show();
                break;
            case R.id.area_standard_guard:
                WebViewDialog dialog1 = new WebViewDialog(this, "12人守卫局", String.format(ServerUrls.HELP_AREA_NEW, "S"));
                dialog1.show();
                break;
            case R.id.area_standard_idiot:
                WebViewDialog dialog2 = new WebViewDialog(this, "12人白痴局", String.format(ServerUrls.HELP_AREA_NEW, "Z"));
                dialog2.show();
                break;
            case R.id.area_standard_wolf_king:
                WebViewDialog dialog3 = new WebViewDialog(this, "12人狼王局", String.format(ServerUrls.HELP_AREA_NEW, "R"));
                dialog3.show();
                break;
            case R.id.area_standard_black:
                WebViewDialog dialog4 = new WebViewDialog(this, "12人黑商局", String.format(ServerUrls.HELP_AREA_NEW, "C"));
                dialog4.show();
                break;
        }
    }
}
