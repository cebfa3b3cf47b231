/*
 * Plays the cupid lover-choosing sequence over the room. A pulsing notice shows first. Mirror
 * copies of the two chosen players' avatars then fly from their seats to two fixed points in the
 * screen's upper third, hearts split between them, and everything flies back before the view hides
 * itself. chooseLover, or chooseFirstLover followed by chooseLover, drives the sequence. The first
 * pick stores its number and mirror offsets in fields that the second pick, addLoveSymbol and
 * loverComeBack all read. Only the second pick starts the music, hearts, return flight and frame
 * animation, and the return's end callback reports both numbers and the stored message to the
 * CupidAnimFinishListener.
 */
package qsbk.app.werewolf.ui.room.animhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.CupidChooseLoverResultMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.AnimationResource;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.ImageLoader;

public class CupidAnimView extends FrameLayout {
    /**
     * Target geometry is computed once per instance from the screen size. On a 1080-pixel-wide
     * screen the centre is 540 and DISTANCE is 151.2, so the first mirror's centre aims for x
     * 388.8 and the second's for 691.2. On a 1920-pixel-tall screen TOP_MARGIN is 633.6.
     */
    private final double HORIZONTAL_CENTER = ScreenUtils.getScreenWidth() * .5;
    private final double DISTANCE = ScreenUtils.getScreenWidth() * .14;
    private final double FIRST_LEFT_MARGIN = HORIZONTAL_CENTER - DISTANCE;
    private final double SECOND_LEFT_MARGIN = HORIZONTAL_CENTER + DISTANCE;
    private final double TOP_MARGIN = ScreenUtils.getScreenHeight() * .33;

    private SimpleDraweeView mFirstMirror;
    private SimpleDraweeView mSecondMirror;

    private ImageView mFirstHeart;
    private ImageView mSecondHeart;
    /**
     * Horizontal split of the two hearts from the centre, set in addLoveSymbol to minus and plus
     * DISTANCE.
     */
    private float firstOffsetX;
    private float secondOffsetX;
    /**
     * Translation each mirror avatar takes to reach its target, kept so loverComeBack can reverse
     * it and move the hearts by the same amount.
     */
    private float mFirstOffsetX;
    private float mFirstOffsetY;
    private float mSecondOffsetX;
    private float mSecondOffsetY;

    private FrameAnimationView mAnimView;

    private TextView mCupidNotice;

    private CupidAnimFinishListener listener;

    private CupidChooseLoverResultMessage mMessage;

    private ValueAnimator noticeAnimator;

    public void setCupidAnimFinishListener(CupidAnimFinishListener listener) {
        this.listener = listener;
    }

    protected static final String TAG = "CupidAnimView";

    public CupidAnimView(@NonNull Context context) {
        this(context, null);
    }

    public CupidAnimView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CupidAnimView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.cupid_anim_view, this);
        mFirstMirror = (SimpleDraweeView) this.findViewById(R.id.first_mirror_avatar);
        mSecondMirror = (SimpleDraweeView) this.findViewById(R.id.second_mirror_avatar);
        mFirstHeart = (ImageView) this.findViewById(R.id.iv_first_heart);
        mSecondHeart = (ImageView) this.findViewById(R.id.iv_second_heart);
        mAnimView = (FrameAnimationView) this.findViewById(R.id.anim_view);
        mCupidNotice = (TextView) this.findViewById(R.id.tv_cupid_notice);
    }

    /**
     * Pulses the notice text between 40% white and white, 500 ms each way, reversing until
     * cancelled. Cancelling fires onAnimationEnd, which hides the text, so the cancel in
     * chooseSecondLover also removes the notice.
     */
    public void showCupidNotice() {
        Integer startColor = AppHelper.getColor(R.color.transparent_40_percent_white);
        Integer endColor = AppHelper.getColor(R.color.white);
        PropertyValuesHolder colorHolder = PropertyValuesHolder.ofObject("textColor", new ArgbEvaluator(), startColor, endColor);
        noticeAnimator = ObjectAnimator.ofPropertyValuesHolder(mCupidNotice, colorHolder);
        noticeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mCupidNotice.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mCupidNotice.setVisibility(GONE);
            }
        });
        noticeAnimator.setDuration(500);
        noticeAnimator.setRepeatMode(ValueAnimator.REVERSE);
        noticeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        noticeAnimator.start();
    }

    /**
     * With no first pick yet, both players are animated in order. After chooseFirstLover,
     * whichever argument matches the stored first number is skipped and the other becomes the
     * second lover. If neither matches, nothing animates but the message is still stored.
     */
    public void chooseLover(View firstView, Player firstPlayer, View secondView, Player secondPlayer, CupidChooseLoverResultMessage message) {
        if (!isFirstChoosed) {
            chooseFirstLover(firstView, firstPlayer);
            chooseSecondLover(secondView, secondPlayer);
        } else if (firstPlayer.number == firstChooseNumber) {
            // the first lover was already chosen, only the other one is left
            chooseSecondLover(secondView, secondPlayer);
        } else if (secondPlayer.number == firstChooseNumber) {
            chooseSecondLover(firstView, firstPlayer);
        }
        // The message is read only in the delayed end callback of loverComeBack, so setting it
        // after the animations start is in time.
        mMessage = message;
    }

    /**
     * Set only by chooseFirstLover and never cleared in this class, so later chooseLover calls on
     * the same instance take the already-chosen branches.
     */
    private boolean isFirstChoosed;

    private int firstChooseNumber;
    private int secondChooseNumber;

    /**
     * Marks the first pick even when chooseLover returns early for a null view or an avatar with
     * no visible area. The offsets then keep their earlier values, which are zero on a fresh view.
     */
    public void chooseFirstLover(View view, Player player) {
        chooseLover(view, player, true);
        isFirstChoosed = true;
        firstChooseNumber = player.number;
    }

    private void chooseSecondLover(View view, Player player) {
        secondChooseNumber = player.number;
        // A zero X or Y offset is taken to mean the first mirror has not moved yet, so no second
        // animation runs.
        if (mFirstOffsetX != 0 && mFirstOffsetY != 0) {
            if (noticeAnimator != null && noticeAnimator.isRunning()) {
                noticeAnimator.cancel();
            }
            chooseLover(view, player, false);
        } else {
            Log.d(TAG, "you must use chooseFirstLover() at first");
        }
    }

    /**
     * Returns early when the avatar has no visible area, since its global rect gives no position
     * to start from.
     */
    private void chooseLover(View view, final Player player, final boolean isFirst) {
        if (view == null || player == null) {
            return;
        }
        Rect rect = new Rect();
        View avatarView = view.findViewById(R.id.avatar);
        avatarView.getGlobalVisibleRect(rect);
        if (rect.width() == 0 || rect.height() == 0) {
            return;
        }
        final SimpleDraweeView temp;
        if (isFirst) {
            temp = mFirstMirror;
        } else {
            temp = mSecondMirror;
        }

        // place the mirror avatar exactly over the chosen player's avatar
        FrameLayout.LayoutParams lp = (LayoutParams) temp.getLayoutParams();
        // Global screen coordinates are used as margins, so the mirror lines up with the seat only
        // when this view starts at the screen's top-left.
        lp.topMargin = rect.top;
        lp.leftMargin = rect.left;
        temp.setLayoutParams(lp);
        ImageLoader.getInstance().loadImage(temp, player.getUserAvatar(), ImageLoader.getInstance().getDialogAvatarOverlayDrawable());
        temp.setVisibility(VISIBLE);

        // Example: an avatar top of 1200 with TOP_MARGIN 633.6 gives -566.4, an upward move.
        float offsetY = (float) (TOP_MARGIN - rect.top);
        float offsetX;
        if (isFirst) {
            // Moves the mirror's left edge to the target minus half the avatar width, so its
            // centre lands on FIRST_LEFT_MARGIN. Example: left 100 and width 120 give 388.8 - 100
            // - 60 = 228.8. Because width/2 is integer division, a 121-wide avatar also subtracts
            // 60.
            offsetX = (float) (FIRST_LEFT_MARGIN - rect.left - rect.width() / 2);
            mFirstOffsetX = offsetX;
            mFirstOffsetY = offsetY;
        } else {
            offsetX = (float) (SECOND_LEFT_MARGIN - rect.left - rect.width() / 2);
            mSecondOffsetX = offsetX;
            mSecondOffsetY = offsetY;
        }
        // The seat view starts 23 dp off in the direction the mirror flies, or to the left when
        // offsetX is zero or negative, and bounces back to rest.
        float tmp = (offsetX > 0 ? AppHelper.dp2Int(23) : -AppHelper.dp2Int(23));
        ObjectAnimator avatarBounceAnim = ObjectAnimator.ofFloat(view, "translationX", tmp, 0f);
        avatarBounceAnim.setInterpolator(new BounceInterpolator());
        avatarBounceAnim.setDuration(300);

        AnimatorSet cupidAnim = new AnimatorSet();
        // Keyframes reach the target, dip back to 19/20 of it and settle there, giving a small
        // recoil. The set's 280 ms duration applies to every child, overriding the bounce's own
        // 300 ms.
        ObjectAnimator offsetXAnim = ObjectAnimator.ofFloat(temp, "translationX", 0f, offsetX / 3, offsetX * 2 / 3, offsetX, offsetX * 19 / 20, offsetX);
        ObjectAnimator offsetYAnim = ObjectAnimator.ofFloat(temp, "translationY", 0f, offsetY / 3, offsetY * 2 / 3, offsetY, offsetY * 19 / 20, offsetY);
        cupidAnim.setDuration(280);
        cupidAnim.playTogether(offsetXAnim, offsetYAnim, avatarBounceAnim);
        cupidAnim.start();

        // Only the second pick starts the shared finale. Timings count from this call: music at
        // 320 ms, heart split after 2440 ms, and the return flight from 3000 to 3260 ms.
        if (!isFirst) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_cupid_choose_lover);
                }
            }, 320);
            addLoveSymbol();
            loverComeBack();
            playCupid();
        }
    }

    private void addLoveSymbol() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFirstHeart.getLayoutParams();
        // Centres both hearts on the screen's middle and vertically on the mirrors' target row.
        // Widths and heights are read from the laid-out views, so they are zero if the hearts have
        // not been measured.
        params.leftMargin = (int) (HORIZONTAL_CENTER - mFirstHeart.getWidth() / 2);
        params.topMargin = (int) (TOP_MARGIN + mFirstMirror.getHeight() / 2 - mFirstHeart.getHeight() / 2);
        mFirstHeart.setLayoutParams(params);

        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mSecondHeart.getLayoutParams();
        params2.leftMargin = params.leftMargin;
        params2.topMargin = params.topMargin;
        mSecondHeart.setLayoutParams(params2);

        // both hearts start at the center and split towards the two lovers
        firstOffsetX = (float) -DISTANCE;
        secondOffsetX = (float) DISTANCE;
        // Ending at minus and plus DISTANCE puts each heart's centre on one mirror's target
        // centre, assuming the mirror has the avatar's width.
        ObjectAnimator offsetXAnim1 = ObjectAnimator.ofFloat(mFirstHeart, "translationX", 0, firstOffsetX);
        ObjectAnimator offsetXAnim2 = ObjectAnimator.ofFloat(mSecondHeart, "translationX", 0, secondOffsetX);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(offsetXAnim1, offsetXAnim2);
        set.setDuration(160);
        set.setStartDelay(2440);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The hearts become visible a further 2440 ms after the split begins, counted from
                // its start callback rather than from this method.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFirstHeart.setVisibility(VISIBLE);
                        mSecondHeart.setVisibility(VISIBLE);
                    }
                }, 2440);
            }
        });
        set.start();
    }

    private void loverComeBack() {
        AnimatorSet set = new AnimatorSet();

        // Mirrors fly from their targets back to zero translation, that is, back over the seats.
        ObjectAnimator mFirstMirrorXAnim = ObjectAnimator.ofFloat(mFirstMirror, "translationX", mFirstOffsetX, mFirstOffsetX * 2 / 3, mFirstOffsetX / 3, 0f);
        ObjectAnimator mFirstMirrorYAnim = ObjectAnimator.ofFloat(mFirstMirror, "translationY", mFirstOffsetY, mFirstOffsetY * 2 / 3, mFirstOffsetY / 3, 0f);

        ObjectAnimator mSecondMirrorXAnim = ObjectAnimator.ofFloat(mSecondMirror, "translationX", mSecondOffsetX, mSecondOffsetX * 2 / 3, mSecondOffsetX / 3, 0f);
        ObjectAnimator mSecondMirrorYAnim = ObjectAnimator.ofFloat(mSecondMirror, "translationY", mSecondOffsetY, mSecondOffsetY * 2 / 3, mSecondOffsetY / 3, 0f);

        // Each heart moves by its mirror's delta, reversed, so it rides along with the mirror from
        // the split position. Y starts at 0 because the hearts were only moved horizontally
        // before.
        ObjectAnimator mFirstHeartXAnim = ObjectAnimator.ofFloat(mFirstHeart, "translationX",
                firstOffsetX,
                firstOffsetX - mFirstOffsetX / 3,
                firstOffsetX - mFirstOffsetX * 2 / 3,
                firstOffsetX - mFirstOffsetX);
        ObjectAnimator mFirstHeartYAnim = ObjectAnimator.ofFloat(mFirstHeart, "translationY", 0f, -mFirstOffsetY / 3, -mFirstOffsetY * 2 / 3, -mFirstOffsetY);

        ObjectAnimator mSecondHeartXAnim = ObjectAnimator.ofFloat(mSecondHeart, "translationX",
                secondOffsetX,
                secondOffsetX - mSecondOffsetX / 3,
                secondOffsetX - mSecondOffsetX * 2 / 3,
                secondOffsetX - mSecondOffsetX);
        ObjectAnimator mSecondHeartYAnim = ObjectAnimator.ofFloat(mSecondHeart, "translationY", 0f, -mSecondOffsetY / 3, -mSecondOffsetY * 2 / 3, -mSecondOffsetY);

        set.setDuration(260);
        set.setStartDelay(3000);
        set.playTogether(mFirstMirrorXAnim, mFirstMirrorYAnim, mSecondMirrorXAnim, mSecondMirrorYAnim, mFirstHeartXAnim, mFirstHeartYAnim, mSecondHeartXAnim, mSecondHeartYAnim);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Translations are reset so that a later run starts the hearts from their laid-out
                // positions.
                mFirstHeart.setTranslationX(0);
                mFirstHeart.setTranslationY(0);
                mSecondHeart.setTranslationX(0);
                mSecondHeart.setTranslationY(0);
                mFirstHeart.setVisibility(GONE);
                mFirstMirror.setVisibility(GONE);
                mSecondMirror.setVisibility(GONE);
                mSecondHeart.setVisibility(GONE);
                // The listener gets both numbers and the message from the latest chooseLover call,
                // and then the whole view hides itself.
                if (listener != null) {
                    listener.showLoverMark(firstChooseNumber, secondChooseNumber, mMessage);
                }
                setVisibility(GONE);
            }
        });
        set.start();
    }

    private void playCupid() {
        // The frame animation plays only if the game config has a cupid resource whose file exists
        // on disk. Otherwise the finale runs without it.
        AnimationResource res = GameConfigCache.getInstance().getGameAnim("cupid");
        if (res != null && FileUtils.isFileExist(res.getPath())) {
            mAnimView.setFramesInSdCard(res.getPath());
            mAnimView.setFillAfter(true);
            mAnimView.play();
        }
    }

    public interface CupidAnimFinishListener {
        void showLoverMark(int firstNumber, int secondNumber, CupidChooseLoverResultMessage message);
    }
}
