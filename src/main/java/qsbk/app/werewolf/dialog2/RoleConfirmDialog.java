/*
 * Shows the local player's role as a full-screen card, and on dismissal flies the card into that
 * player's seat. initData reads the player from the hosting RoomFragment, picks card art and camp
 * text by role, and fills skill and target text from the themed description; a server request may
 * later replace that text. When mWait is set, the card flips from back to front, and for players
 * at level 2 or below the confirm button stays disabled until a countdown ends. Robber and Cupid
 * cards also close themselves after 6.5 s. dismiss cancels the pending runnable and timer before
 * animating.
 */
package qsbk.app.werewolf.dialog2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseFullscreenDialog;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.utils.CardFlipAnimator;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.widget.SoundClickListener;

public class RoleConfirmDialog extends BaseFullscreenDialog {
    private View mFront;
    private View mBack;
    private ImageView mRoleImage;
    private TextView mRoleTitle;
    private TextView mRoleGroup;
    private TextView mRoleTarget;
    private TextView mRoleSkill;
    private TextView mRoleConfirmBtn;
    /**
     * Created only by startCountDown. dismiss cancels it and nulls it, so no tick can touch the
     * button after the dialog closes.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Host of the dialog. initData and the animated dismissal only do their work when this is a
     * RoomFragment whose mPlayerMe is set.
     */
    private Fragment mFragment;
    /**
     * Read by initData. True starts the card face down and flips it, with the gated button and
     * robber/Cupid auto-close; false shows the front at once. setWait can change it.
     */
    private boolean mWait;

    public RoleConfirmDialog(Fragment fragment, boolean wait) {
        super(fragment.getContext(), R.style.SimpleDialog_Fullscreen);
        mFragment = fragment;
        mWait = wait;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_role_confirm;
    }

    @Override
    protected void initView() {
        mFront = findViewById(R.id.front);
        mBack = findViewById(R.id.back);
        mRoleImage = (ImageView) findViewById(R.id.role_image);
        mRoleTitle = (TextView) findViewById(R.id.role_title);
        mRoleGroup = (TextView) findViewById(R.id.role_group);
        mRoleTarget = (TextView) findViewById(R.id.role_target);
        mRoleSkill = (TextView) findViewById(R.id.role_skill);
        mRoleConfirmBtn = (TextView) findViewById(R.id.role_confirm_btn);
        mRoleTitle.setTypeface(FontCache.getMFTongXinFont());
        mRoleConfirmBtn.setTypeface(FontCache.getMFTongXinFont());
        // Confirm only dismisses, which runs the card-to-seat animation rather than closing
        // instantly.
        mRoleConfirmBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        // With no RoomFragment host or no local player there is nothing to show, so the dialog
        // closes at once; dismiss then falls through to the plain close.
        if (!(mFragment instanceof RoomFragment) || ((RoomFragment) mFragment).mPlayerMe == null) {
            dismiss();
        } else {
            Player player = ((RoomFragment) mFragment).mPlayerMe;
            String role;
            // A non-empty roleChoosed takes precedence over the dealt role, and every later lookup
            // uses it.
            if (TextUtils.isEmpty(player.roleChoosed)) {
                role = player.role;
            } else {
                role = player.roleChoosed;
            }

            // The order of checks matters: wolf family first, then robber or Cupid as the
            // changeable camp. Every other role falls to the villager camp, where seer and doctor
            // get the second good-card art.
            if (GameRoleAreaUtils.isWolfFamily(role)) {
                mFront.setBackgroundResource(R.drawable.ic_role_card_front_wolf);
                mRoleTitle.setBackgroundResource(R.drawable.bg_role_title_wolf);
                mRoleGroup.setBackgroundResource(R.drawable.bg_role_wolf_group);
                mRoleGroup.setText("狼人阵营");
            } else if (GameRoleAreaUtils.isRobber(role) || GameRoleAreaUtils.isCupid(role)) {
                mFront.setBackgroundResource(R.drawable.ic_role_card_front_change);
                mRoleTitle.setBackgroundResource(R.drawable.bg_role_title_change);
                mRoleGroup.setBackgroundResource(R.drawable.bg_role_change_group);
                mRoleGroup.setText("可变阵营");
            } else {
                if (GameRoleAreaUtils.isSeer(role) || GameRoleAreaUtils.isDoctor(role)) {
                    mFront.setBackgroundResource(R.drawable.ic_role_card_front_good_2);
                } else {
                    mFront.setBackgroundResource(R.drawable.ic_role_card_front_good_1);
                }
                mRoleTitle.setBackgroundResource(R.drawable.bg_role_title_good);
                mRoleGroup.setBackgroundResource(R.drawable.bg_role_good_group);
                mRoleGroup.setText("村民阵营");
            }
            mRoleImage.setImageResource(ThemeResources.getRoleImgId(role));
            mRoleTitle.setText(GameRoleAreaUtils.getRoleName(role));
            String desc = ThemeResources.getRoleDesc(role);
            if (!TextUtils.isEmpty(desc)) {
                // Splits at the first newline only; the first part feeds the skill text and the
                // second the target text. The first three characters of each part are skipped, so
                // a part of length 3 or less leaves its view unchanged. A description with no
                // newline sets neither view.
                String[] strings = desc.split("\n", 2);
                if (strings.length == 2) {
                    if (strings[0].length() > 3) {
                        mRoleSkill.setText(strings[0].substring(3, strings[0].length()));
                    }
                    if (strings[1].length() > 3) {
                        mRoleTarget.setText(strings[1].substring(3, strings[1].length()));
                    }
                }
            }
            // The flip starts 200 ms after init and runs for 1000 ms.
            if (mWait) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CardFlipAnimator.rotate(mFront, mBack, 1000);
                    }
                }, 200);
                // At level 2 or below the button is hidden, disabled and selected until the
                // countdown shows it. startCountDown(6) runs for 6500 ms.
                if (AccountManager.getInstance().getLevel() <= 2) {
                    mRoleConfirmBtn.setSelected(true);
                    mRoleConfirmBtn.setEnabled(false);
                    mRoleConfirmBtn.setVisibility(View.INVISIBLE);
                    startCountDown(6);
                } else {
                    mRoleConfirmBtn.setVisibility(View.VISIBLE);
                    mRoleConfirmBtn.setText("确认");
                    mRoleConfirmBtn.setSelected(false);
                }
            } else {
                // No flip here: the front is shown at once, the back is removed from layout, and
                // the show animation plays.
                mFront.setVisibility(View.VISIBLE);
                mBack.setVisibility(View.GONE);
                mRoleConfirmBtn.setVisibility(View.VISIBLE);
                mRoleConfirmBtn.setText("确认");
                mRoleConfirmBtn.setSelected(false);
                mFront.startAnimation(AnimationUtils.loadAnimation(JsonUtils.getInstance().getAppContext(), R.anim.role_card_show_anim));
            }
            // Only while waiting does a robber or Cupid card close itself after 6500 ms. dismiss
            // removes the same runnable so it cannot fire after a manual close.
            if (GameRoleAreaUtils.isRobber(role) || GameRoleAreaUtils.isCupid(role)) {
                if (mWait) postDelayed(selfDissmissRunnable, 6500);
            }

            // 获取更详细的技能描述
            wrapRequest(ApiManager.getInstance().getGameLoader().getRoleDesc(role, ThemeResources.getTheme()))
                    .subscribe(new ApiObserver() {
                        @Override
                        protected void onSuccess(JSONObject response) {
                            // The server text replaces the local split description only when both
                            // skill and target are non-empty; otherwise the local text stays.
                            String skillDesc = response.optString("skill");
                            String targetDesc = response.optString("target");
                            if (!TextUtils.isEmpty(skillDesc) && !TextUtils.isEmpty(targetDesc)) {
                                mRoleTarget.setText(targetDesc);
                                mRoleSkill.setText(skillDesc);
                            }
                        }
                    });
        }
    }

    /**
     * Held as one instance so that removeCallbacks in dismiss matches the runnable posted in
     * initData.
     */
    private Runnable selfDissmissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    /**
     * A value of zero or less does nothing. Any earlier timer is cancelled, so only one ticks at a
     * time. The total is second*1000+500 with 500 ms ticks, e.g. 6 gives 6500 ms. onFinish is
     * empty, so the button is re-enabled only by a tick that reports under 1000 ms.
     */
    private void startCountDown(long second) {
        if (second > 0) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(second * 1000 + 500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    onCountDownTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                }
            };
            mCountDownTimer.start();
        }
    }

    /**
     * Whole seconds are truncated: 4700 ms gives 4 and shows "确认4s", while anything under 1000 ms
     * gives 0 and enables the button. Ticks above 5 s change nothing, so the button appears with
     * about 5 s left.
     */
    private void onCountDownTick(long millis) {
        int seconds = (int) (millis / 1000);
        if (seconds <= 5) {
            if (mRoleConfirmBtn.getVisibility() != View.VISIBLE) {
                mRoleConfirmBtn.setVisibility(View.VISIBLE);
            }

            if (seconds > 0) {
                mRoleConfirmBtn.setText("确认" + seconds + "s");
            } else {
                mRoleConfirmBtn.setText("确认");
                mRoleConfirmBtn.setSelected(false);
                mRoleConfirmBtn.setEnabled(true);
            }
        }
    }

    public void setWait(boolean wait) {
        mWait = wait;
    }

    @Override
    public void dismiss() {
        if (mRoleConfirmBtn != null) {
            mRoleConfirmBtn.setVisibility(View.INVISIBLE);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(selfDissmissRunnable);
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        boolean normal = true;
        if (mFragment instanceof RoomFragment && ((RoomFragment) mFragment).mPlayerMe != null && mFront != null) {
            normal = false;
            RoomFragment fragment = (RoomFragment) mFragment;
            Rect frontRect = new Rect();
            mFront.getGlobalVisibleRect(frontRect);
            View playerView = fragment.getPlayerView();
            if (playerView != null) {
                Rect playerRect = new Rect();
                // Takes the on-screen bounds of the seat's iv_role view as the flight target.
                playerView.findViewById(R.id.iv_role).getGlobalVisibleRect(playerRect);

                // 逐步消失的动画
                int deltaX = (playerRect.left + playerRect.right - frontRect.left - frontRect.right) / 2;
                int deltaY = (playerRect.top + playerRect.bottom - frontRect.top - frontRect.bottom) / 2;
                // Resizes the window to the width factor and sets the dim to zero so the room
                // stays visible during the flight. If setAttributes throws
                // IllegalArgumentException, the dialog closes without animating.
                Window win = getWindow();
                if (win != null) {
                    WindowManager wm = win.getWindowManager();
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    WindowManager.LayoutParams params = win.getAttributes();
                    params.width = (int) (getWidthFactor() * metrics.widthPixels);
                    params.dimAmount = 0.0f;
                    Drawable background = getBackgroundDrawable();
                    if (background != null) {
                        win.setBackgroundDrawable(background);
                    }
                    try {
                        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        win.setAttributes(params);
                    } catch (IllegalArgumentException e) {
                        super.dismiss();
                        return;
                    }
                }
                // Over the 360 ms set below, the card reaches half the offset and 0.45 scale in
                // the first third, arrives at 0.1 scale, and fades only in the last segment.
                ObjectAnimator mFrontAnimX = ObjectAnimator.ofFloat(mFront, "translationX", 0, deltaX / 2, deltaX, deltaX);
                ObjectAnimator mFrontAnimY = ObjectAnimator.ofFloat(mFront, "translationY", 0, deltaY / 2, deltaY, deltaY);
                ObjectAnimator mFrontAnimSize1 = ObjectAnimator.ofFloat(mFront, "scaleX", 1, 0.45f, 0.1f, 0.1f);
                ObjectAnimator mFrontAnimSize2 = ObjectAnimator.ofFloat(mFront, "scaleY", 1, 0.45f, 0.1f, 0.1f);
                ObjectAnimator mFrontAnimAlpha = ObjectAnimator.ofFloat(mFront, "alpha", 1, 1, 1, 0);

                // 头像闪一下的动画
                ObjectAnimator mAvatarAnimSize1 = ObjectAnimator.ofFloat(playerView, "scaleX", 1, 1.1f, 1, 0.9f, 1);
                ObjectAnimator mAvatarAnimSize2 = ObjectAnimator.ofFloat(playerView, "scaleY", 1, 1.1f, 1, 0.9f, 1);
                mAvatarAnimSize1.setStartDelay(240);
                mAvatarAnimSize2.setStartDelay(240);
                mAvatarAnimSize1.setDuration(480);
                mAvatarAnimSize2.setDuration(480);

                AnimatorSet animationSet = new AnimatorSet();
                animationSet.playTogether(mFrontAnimX, mFrontAnimY, mFrontAnimSize1, mFrontAnimSize2, mFrontAnimAlpha);
                animationSet.setDuration(360);
                // Only the X pulse ends the dialog, so super.dismiss is called once, after the
                // whole animation.
                mAvatarAnimSize1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        RoleConfirmDialog.super.dismiss();
                    }
                });
                animationSet.start();
                mAvatarAnimSize1.start();
                mAvatarAnimSize2.start();
            } else {
                // No seat view to fly to, so the dialog closes immediately.
                super.dismiss();
            }
        }
        // normal stays true only when the animated branch was skipped entirely; that branch closes
        // the dialog by itself.
        if (normal) {
            super.dismiss();
        }
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }
}
