/*
 * Renders one day's sign-in reward card and switches it among three states: already received,
 * receivable and not yet receivable. The constructor reads the title, icon and card count from XML
 * attributes and inflates the card. It then builds a grayscale filter and draws the default
 * not-receivable state. Callers drive it through setStatus; while receivable, a tap on the button
 * reports this item to the registered DailyBonusListener. doGetBonusAnim plays a flash over the
 * card and switches it to received partway through.
 */
package qsbk.app.werewolf.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;

public class DailyBonusItemView extends FrameLayout {

    public static final int STATUS_RECEIVED = 1;
    public static final int STATUS_CAN_RECEIVE = 2;
    public static final int STATUS_CAN_NOT_RECEIVE = 3;
    /**
     * Starts as not receivable, so a freshly inflated card shows the dark, untappable button until
     * setStatus is called.
     */
    private int mStatus = STATUS_CAN_NOT_RECEIVE;
    private ColorMatrixColorFilter mBlackAndWhiteFilter;
    private View mDailyBonusMask, mIvReceived;
    private TypeFaceTextView mTvCardsCount;
    private DailyBonusListener mListener;
    private StrokeTextView mBtnGetDailyBonus;
    private ImageView mIvMoreTime;
    private String mTitle;
    private int mResourceId;
    private String mCardsCount;

    public DailyBonusItemView(@NonNull Context context) {
        this(context, null);
    }

    public DailyBonusItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DailyBonusItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.DailyBonusItemView,
                defStyleAttr, 0);
        // styleable order: title, icon, cards count
        mTitle = arr.getString(0);
        // Falls back to the level-1 icon when the attribute is absent, so the ImageView always
        // gets a valid resource.
        mResourceId = arr.getResourceId(1, R.drawable.ic_more_time_level_1);
        mCardsCount = arr.getString(2);
        // The TypedArray must be recycled before init runs; the three values are already copied
        // into fields.
        arr.recycle();
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the parent attaches the layout's views directly under this FrameLayout.
        View view = inflater.inflate(R.layout.item_daily_bonus, this);

        mDailyBonusMask = view.findViewById(R.id.fl_daily_bonus_mask);
        mBtnGetDailyBonus = (StrokeTextView) view.findViewById(R.id.tv_get_daily_bonus);
        mTvCardsCount = (TypeFaceTextView) view.findViewById(R.id.tv_cards_count);
        mIvReceived = view.findViewById(R.id.iv_more_time_received);
        mIvMoreTime = (ImageView) view.findViewById(R.id.iv_more_time);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_daily_bonus_title);
        tvTitle.setText(mTitle);
        mIvMoreTime.setImageResource(mResourceId);
        mTvCardsCount.setText(mCardsCount);

        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all colour, so the filter renders the icon in grayscale for the
        // received state.
        matrix.setSaturation(0);
        mBlackAndWhiteFilter = new ColorMatrixColorFilter(matrix);

        refreshStatus();
    }

    /**
     * Only the received branch sets the tick, the grayscale, the 50% alpha and the gray count
     * style. The other two branches change only the icon filter and the button, and they also
     * remove any click listener that a receivable state set earlier.
     */
    private void refreshStatus() {
        switch (mStatus) {
            case STATUS_RECEIVED:
                mBtnGetDailyBonus.setText("已签到");
                mIvReceived.setVisibility(VISIBLE);
                mIvMoreTime.setColorFilter(mBlackAndWhiteFilter);
                mIvMoreTime.setAlpha(0.5f);
                mTvCardsCount.setBackgroundResource(R.drawable.bg_cards_count_gray);
                mTvCardsCount.setTextColor(AppHelper.getColor(R.color.transparent_50_percent_white));
                mBtnGetDailyBonus.setBackgroundResource(R.drawable.bg_btn_brown);
                mBtnGetDailyBonus.setOnTouchListener(null);
                mBtnGetDailyBonus.setOnClickListener(null);
                break;
            case STATUS_CAN_NOT_RECEIVE:
                // Replaces the grayscale filter that the received state may have set on the icon.
                mIvMoreTime.setColorFilter(0);
                mBtnGetDailyBonus.setText("签到");
                mBtnGetDailyBonus.setBackgroundResource(R.drawable.bg_btn_dark);
                mBtnGetDailyBonus.setOnTouchListener(null);
                mBtnGetDailyBonus.setOnClickListener(null);
                break;
            case STATUS_CAN_RECEIVE:
                mIvMoreTime.setColorFilter(0);
                mBtnGetDailyBonus.setText("签到");
                mBtnGetDailyBonus.setBackgroundResource(R.drawable.bg_btn_yellow);
                // Only this state installs a click listener. The callback checks mListener when
                // tapped, so a listener registered after setStatus still receives the tap.
                mBtnGetDailyBonus.setOnClickListener(new SoundClickListener() {
                    @Override
                    public void onClicked(View v) {
                       if (mListener != null) {
                           mListener.postDailyBonus(DailyBonusItemView.this);
                       }
                    }
                });
                break;
        }
    }

    public void setOnDailyBonusListener(DailyBonusListener listener) {
        mListener = listener;
    }

    public void setStatus(int status) {
        mStatus = status;
        refreshStatus();
    }

    /**
     * The 9 alpha keyframes sit 62.5 ms apart over 500 ms, so the mask is fully opaque from 187.5
     * ms to 312.5 ms. The status switch posted at 250 ms lands in the middle of that span, which
     * hides the change of look under the mask. When the animation ends the mask is set to GONE
     * again.
     */
    public void doGetBonusAnim() {
        mDailyBonusMask.setVisibility(VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mDailyBonusMask, "alpha",
                0f, 0.8f, 0.9f, 1f, 1f, 1f, 0.9f, 0.8f, 0f)
                .setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mDailyBonusMask.setVisibility(GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setStatus(STATUS_RECEIVED);
                    }
                }, 250);
            }
        });
        animator.start();
    }

    /**
     * The tapped item is passed in so one listener can serve several cards and tell which card was
     * tapped.
     */
    public interface DailyBonusListener {
        void postDailyBonus(DailyBonusItemView dailyBonusItemView);
    }
}
