/*
 * Shows the end-of-game banner: a status image and a text image, each entering with its own scale
 * or alpha animation. Win variants add a rotating ring behind them and, unless suppressed, a frame
 * animation loaded from the game config. Each public show method sets images and visibilities for
 * one outcome and then calls playCommonAnim. The fail and drawn variants stop and hide the ring
 * and the frame view that a win variant may have started.
 */
package qsbk.app.werewolf.ui.room.animhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.AnimationResource;
import qsbk.app.werewolf.utils.GameConfigCache;

public class GameOverAnimView extends FrameLayout {
    private View mAnimCycle;
    private ImageView mAnimStatus;
    private ImageView mAnimStatusText;
    private FrameAnimationView mWinAnimView;

    public GameOverAnimView(Context context) {
        this(context, null);
    }

    public GameOverAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameOverAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.game_over_view, this);
        mAnimCycle = findViewById(R.id.anim_cycle);
        mAnimStatus = (ImageView) findViewById(R.id.anim_status_img);
        mAnimStatusText = (ImageView) findViewById(R.id.anim_status_text);
        mWinAnimView = (FrameAnimationView) findViewById(R.id.anim_view);
    }

    /**
     * When showEmptyIcon is true, the frame view stays visible but the game_win frames are not
     * loaded, so only the ring and the two images animate.
     */
    public void showWin(boolean showEmptyIcon) {
        mAnimCycle.setVisibility(View.VISIBLE);
        mWinAnimView.setVisibility(View.VISIBLE);
        mAnimStatus.setImageResource(R.drawable.game_over_win);
        mAnimStatusText.setImageResource(R.drawable.game_over_win_text);

        if (mAnimCycle != null) {
            mAnimCycle.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.game_over_rotate));
        }
        playCommonAnim();

        if (mWinAnimView != null && !showEmptyIcon) {
            AnimationResource winAnim = GameConfigCache.getInstance().getGameAnim("game_win");
            // Frames play only when the config has a game_win resource whose file exists on disk.
            if (winAnim != null && FileUtils.isFileExist(winAnim.getPath())) {
                mWinAnimView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mWinAnimView.setFramesInSdCard(winAnim.getPath());
                mWinAnimView.play();
            }
        }

    }

    public void showFail() {
        // Clearing the ring's animation before hiding it stops a rotation that an earlier win call
        // started.
        mAnimCycle.clearAnimation();
        mAnimCycle.setVisibility(View.GONE);
        mWinAnimView.setVisibility(View.GONE);
        mAnimStatus.setVisibility(View.VISIBLE);
        mAnimStatus.setImageResource(R.drawable.game_over_fail);
        mAnimStatusText.setImageResource(R.drawable.game_over_fail_text);
        playCommonAnim();
    }

    /**
     * Same flow as showWin for a spectator, except that the text image follows the winning side
     * given by winLevel.
     */
    public void showWatcherWin(boolean showEmptyIcon, int winLevel) {
        mAnimCycle.setVisibility(View.VISIBLE);
        mWinAnimView.setVisibility(View.VISIBLE);
        mAnimStatus.setImageResource(R.drawable.game_over_win);
        // 0 shows wolf text, 1 human, 3 lover. Every other value shows the generic win text.
        if (winLevel == 0) {
            mAnimStatusText.setImageResource(R.drawable.game_over_wolf_win_text);
        } else if (winLevel == 1) {
            mAnimStatusText.setImageResource(R.drawable.game_over_human_win_text);
        }else if (winLevel == 3) {
            mAnimStatusText.setImageResource(R.drawable.game_over_lover_win_text);
        } else {
            mAnimStatusText.setImageResource(R.drawable.game_over_win_text);
        }

        if (mAnimCycle != null) {
            mAnimCycle.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.game_over_rotate));
        }
        playCommonAnim();

        if (mWinAnimView != null&& !showEmptyIcon) {
            AnimationResource winAnim = GameConfigCache.getInstance().getGameAnim("game_win");
            if (winAnim != null && FileUtils.isFileExist(winAnim.getPath())) {
                mWinAnimView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mWinAnimView.setFramesInSdCard(winAnim.getPath());
                mWinAnimView.play();
            }
        }
    }

    /**
     * Same reset as showFail, with the drawn images.
     */
    public void showDrawn() {
        mAnimCycle.clearAnimation();
        mAnimCycle.setVisibility(View.GONE);
        mWinAnimView.setVisibility(View.GONE);
        mAnimStatus.setVisibility(View.VISIBLE);
        mAnimStatus.setImageResource(R.drawable.game_over_drawn);
        mAnimStatusText.setImageResource(R.drawable.game_over_drawn_text);
        playCommonAnim();
    }

    /**
     * Loads and starts both entry animations afresh on each call, which every show method relies
     * on to animate its newly set images.
     */
    private void playCommonAnim() {
        if (mAnimStatus != null) {
            mAnimStatus.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.game_over_scale));
        }
        if (mAnimStatusText != null) {
            mAnimStatusText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.game_over_alpha));
        }
    }
}
