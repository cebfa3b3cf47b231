/*
 * Base for the game's message dialogs: a centred, half-dimmed fullscreen dialog with a title
 * message, an optional close button, an optional back button and a subclass layout inflated into a
 * view stub. A CountDownMessage passed to setCountDown supplies the seconds for a timer that
 * initData starts. When the timer ends, the dialog dismisses itself unless onCountDownFinish
 * returns true. Subclasses supply the title and stub layout and override the hooks for background,
 * animation, close button and button clicks. dismiss tears down the timer, message, fragment
 * reference and content views before closing.
 */
package qsbk.app.werewolf.dialog.base;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 该 dialog 显示一条消息
 */
public abstract class BaseInfoDialog extends BaseFullscreenDialog {
    /**
     * Only the fragment constructor sets this, and dismiss clears it. Role actions and subclass
     * avatar lookups reach RoomFragment only through it.
     */
    protected Fragment mFragment;

    private View mDialogContentView;
    private TextView tvMessage;

    private ImageView ivClose;
    private ImageView ivBack;

    protected CountDownMessage mCountDownMessage;
    /**
     * Seconds to count down, copied from the message's count by setCountDown. Zero means no timer
     * starts.
     */
    protected int mCountDown;
    private CountDownTimer mCountDownTimer;

    public BaseInfoDialog(Fragment fragment) {
        super(fragment.getContext(), R.style.SimpleDialog_Fullscreen);
        mFragment = fragment;
    }

    public BaseInfoDialog(Context context) {
        super(context, R.style.SimpleDialog_Fullscreen);
    }

    public BaseInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_base_info_confirm;
    }

    @Override
    protected void initView() {
        mDialogContentView = findViewById(R.id.dialog_content);
        if (showDialogContentBg()) {
            mDialogContentView.setBackgroundResource(R.drawable.bg_dialog_base_with_bg);
        }
        //显示启动动画
        if (showEnterAnim()) {
            mDialogContentView.startAnimation(AnimationUtils.loadAnimation(JsonUtils.getInstance().getAppContext(), R.anim.dialog_show_anim));
        }
        tvMessage = (TextView) findViewById(R.id.tv_message);
        tvMessage.setTypeface(FontCache.getMFTongXinFont());
        tvMessage.setText(getMessage());

        ivClose = (ImageView) findViewById(R.id.iv_close);
        if (showClose()) {
            ivClose.setImageResource(R.drawable.btn_close);
            ivClose.setVisibility(View.VISIBLE);
            ivClose.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    onCloseClick();
                }
            });
        }
        ivBack = (ImageView) findViewById(R.id.iv_back);
        // The stub is inflated with the subclass layout here. Subclasses that call super.initView
        // first can then find that layout's views.
        ViewStub stub = (ViewStub) findViewById(R.id.stub);
        if (stub != null) {
            stub.setLayoutResource(getViewStubLayoutId());
            stub.inflate();
        }
    }

    protected boolean showEnterAnim() {
        return false;
    }

    protected boolean showDialogContentBg() {
        return true;
    }

    protected boolean showClose() {
        return false;
    }

    protected void onCloseClick() {
        dismiss();
    }

    /**
     * The back button stays hidden unless a listener is given. Clicks are forwarded through a
     * SoundClickListener.
     */
    protected void setBack(int resId, View.OnClickListener listener) {
        if (listener != null) {
            ivBack.setVisibility(View.VISIBLE);
            ivBack.setImageResource(resId);
            ivBack.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
    }

    protected void onConfirmBtnClicked() {
        dismiss();
    }

    protected void onCancelBtnClicked() {
        dismiss();
    }

    /**
     * The message is forwarded only when the dialog was built with a RoomFragment and the message
     * is non-null. After dismiss, mFragment is null, so this does nothing.
     */
    protected void doRoleAction(VoteMsg message) {
        if (message != null && mFragment instanceof RoomFragment) {
            ((RoomFragment) mFragment).doRoleAction(message);
        }
    }

    /**
     * Any running timer is cancelled and replaced. The total time is seconds * 1000 + 500, with a
     * tick every 500 ms; for example, 5 seconds gives 5500 ms. Zero or negative seconds start
     * nothing and leave an earlier timer running.
     */
    protected void startCountDown(long seconds) {
        if (seconds > 0) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(seconds * 1000 + 500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    onCountDownTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // Before dismissing, this checks that the dialog still has a context, that a
                    // host activity is not finishing, and that the window exists and is showing,
                    // because the timer can fire after the dialog's state has changed.
                    if (getContext() != null) {
                        boolean interruptDismiss = onCountDownFinish();
                        if (!interruptDismiss) {
                            Context context = getContext();
                            if (context instanceof Activity) {
                                if (!((Activity) context).isFinishing()) {
                                    if (BaseInfoDialog.this.getWindow() != null && isShowing()) {
                                        dismiss();
                                    }
                                }
                            } else {
                                if (BaseInfoDialog.this.getWindow() != null && isShowing()) {
                                    dismiss();
                                }
                            }
                        }
                    }
                }
            };
            mCountDownTimer.start();
        }
    }

    /**
     * Hook run when the timer ends. Returning true keeps the dialog open.
     */
    protected boolean onCountDownFinish() {
        return false;
    }

    /**
     * Receives the millisecond value from the timer's onTick, about every half second.
     */
    protected void onCountDownTick(long secondsUntilFinished) {
    }

    @Override
    protected void initData() {
        // setCountDown must be called before this runs. Otherwise mCountDown is zero and no timer
        // starts.
        startCountDown(mCountDown);
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public void dismiss() {
        // State is cleared so late timer or button callbacks do not act on stale data.
        // doRoleAction becomes a no-op, and player-number lookups fall back to 0.
        mFragment = null;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mCountDownMessage = null;
        ((ViewGroup) getContent()).removeAllViews();
        super.dismiss();
    }

    public View getContent() {
        return findViewById(R.id.container);
    }

    /**
     * The message must be non-null, and its count becomes the countdown in seconds.
     */
    public void setCountDown(CountDownMessage message) {
        mCountDownMessage = message;
        mCountDown = message.count;
    }

    public abstract String getMessage();

    protected abstract int getViewStubLayoutId();

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }
}
