/*
 * Builds a row of room control buttons that expands and collapses behind one toggle button and
 * forwards each tap to a ControlItemClickListener. The toggle is a MultiEventAnimateButton whose
 * bound event switches between show_more, hide_more and back_to_home. Expanding makes the extra
 * buttons visible; collapsing hides them. When a layout is attached through setShowMore, each
 * toggle also slides that layout and the visible buttons by an offset computed from the toggle's
 * width, and the listener receives that offset. The expose-self button appears only when a stored
 * preference, the caller and the current theme area all allow it.
 */
package qsbk.app.werewolf.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ThemeResources;

public class MoreControlView extends FrameLayout {
    private LinearLayout rootView;
    private MultiEventAnimateButton mControlShowMore, mControlHideRole;
    private AnimateButton mControlExposeSelf, mControlEffect, mControlHelp, btnSettings;
    /**
     * mWolfSuicideVisible is read once from preferences at build time; mExposeSelfVisible caches
     * the last result of setExposeSelfVisible for showMore to use.
     */
    private boolean mExposeSelfVisible,mWolfSuicideVisible;

    /**
     * The layout slid together with the buttons; while it is null, the slide animation is skipped.
     */
    private View mAttachActionLayout;
    private ControlItemClickListener mListener;

    public MoreControlView(Context context) {
        this(context, null);
    }

    public MoreControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.control_item, null);
        rootView = (LinearLayout) view.findViewById(R.id.root_view);
        mControlShowMore = (MultiEventAnimateButton) view.findViewById(R.id.control_show_sign);
        mControlExposeSelf = (AnimateButton) view.findViewById(R.id.control_expose_self);
        mControlEffect = (AnimateButton) view.findViewById(R.id.control_effect);
        mControlHideRole = (MultiEventAnimateButton) view.findViewById(R.id.control_role_sign);
        mControlHelp = (AnimateButton) view.findViewById(R.id.control_help);
        btnSettings = (AnimateButton) view.findViewById(R.id.btn_settings);

        mControlShowMore.addEvent("show_more", "更多", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Buttons are made visible before showAnim runs, so the offset counts them.
                showMore();
                showAnim(v, true);

                // Rebinding the same button turns its next tap into a collapse.
                mControlShowMore.showAndBindEventType("hide_more", R.drawable.btn_room_hide_more);
            }
        });
        mControlShowMore.addEvent("hide_more", "收起", new SoundClickListener() {
            @Override
            public void onClicked(final View v) {
                // Hiding waits 280 ms, just under the 300 ms animation, so the buttons stay
                // visible while they slide away; showAnim runs now, while they still count toward
                // the offset.
                mControlShowMore.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideMore();
                    }
                }, 280);
                showAnim(v, false);

                mControlShowMore.showAndBindEventType("show_more", R.drawable.btn_room_show_more);
            }
        });

        // Bound only by setControlBackHome.
        mControlShowMore.addEvent("back_to_home", "返回大厅", new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                if (mListener != null) {
                    mListener.onBackHomeClick(view);
                }
            }
        });
        mControlShowMore.showAndBindEventType("show_more", R.drawable.btn_room_show_more);

        mControlExposeSelf.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mListener != null) {
                    mListener.onExposeSelfClick(v);
                }
            }
        });

        mControlEffect.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mListener != null) {
                    mListener.onEffectClick(v);
                }
            }
        });

        // The role button toggles between these two events; the listener gets hide=false here and
        // true from the other event.
        mControlHideRole.addEvent("show_role", "显示身份", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mListener != null) {
                    mListener.onHideRoleClick(v, false);
                }
                mControlHideRole.showAndBindEventType("hide_role", R.drawable.btn_room_hide_role);
            }
        });
        mControlHideRole.addEvent("hide_role", "隐藏身份", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mListener != null) {
                    mListener.onHideRoleClick(v, true);
                }
                mControlHideRole.showAndBindEventType("show_role", R.drawable.btn_room_show_role);
            }
        });
        // Starts bound to hiding the role, and stays gone until the row is expanded.
        mControlHideRole.showAndBindEventType("hide_role", R.drawable.btn_room_hide_role);
        mControlHideRole.setVisibility(GONE);

        mControlHelp.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mListener != null) {
                    mListener.onHelpClick(v);
                }
            }
        });

        btnSettings.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mListener != null) {
                    mListener.onSettingsClick(v);
                }
            }
        });

        // Only a stored 1 enables expose-self; a missing key reads as 0.
        mWolfSuicideVisible = PreferenceUtils.instance().getInt("game_wolf_suicide_visible", 0)==1;
        if (getChildCount() > 0) {
            removeAllViews();
        }
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showAnim(View v, boolean more) {
        // Zero when at most one child is visible, in which case neither the slide nor the listener
        // call happens.
        int offset = getOffset();
        if (offset > 0) {
            animator(more, offset);
            showOutsideAnim(v, more, offset);
        }
    }

    public void showOutsideAnim() {
        int offset = getOffset();
        if (offset > 0) {
            // The expanded state is inferred from the help button, which shows and hides with the
            // rest of the row.
            boolean more = mControlHelp.getVisibility() == View.VISIBLE;
            showOutsideAnim(mControlShowMore, more, offset);
        }
    }

    private void showOutsideAnim(View v, boolean more, int offset) {
        if (mListener != null) {
            mListener.onShowMoreClick(v, more, offset);
        }
    }

    // width of all visible buttons except the show-more one
    private int getOffset() {
        int offset = 0;
        int count = 0;
        if (mControlShowMore != null) {
            offset = mControlShowMore.getWidth();
        }
        for (int i = 0, len = rootView.getChildCount(); i < len; ++i) {
            if (rootView.getChildAt(i).getVisibility() == VISIBLE) {
                count++;
            }
        }

        // Multiplies the toggle's width by one less than the number of visible children: width 40
        // and 5 visible children give 40 * 4 = 160, and no visible child gives 0.
        return offset * (count > 0 ? count - 1 : count);
    }

    public void setOnControlItemClickListener(ControlItemClickListener listener) {
        mListener = listener;
    }

    public void performClickShowMore() {
        mControlShowMore.performClick();
    }

    public ControlItemClickListener getOnControlItemClickListener() {
        return mListener;
    }

    public void setControlBackHome() {
        // The collapse animation runs while the old attached layout is still set, so that layout
        // slides back before it is dropped.
        showAnim(mControlShowMore, false);
        mAttachActionLayout = null;
        hideMore();
        setVisibility(VISIBLE);

        // The toggle then only reports onBackHomeClick.
        mControlShowMore.showAndBindEventType("back_to_home", R.drawable.btn_room_back);
    }

    public void setShowMore(View attachView) {
        mAttachActionLayout = attachView;
        hideMore();
        setVisibility(VISIBLE);

        mControlShowMore.showAndBindEventType("show_more", R.drawable.btn_room_show_more);
    }

    public void setExposeSelfVisible(boolean visible) {
        mExposeSelfVisible = mWolfSuicideVisible && visible && !GameRoleAreaUtils.isHappy6Area(ThemeResources.getTheme())
                && !GameRoleAreaUtils.isHappy9Area(ThemeResources.getTheme());
        // While the row is collapsed, only the flag is stored; showMore applies it on the next
        // expand.
        if (mControlHelp.getVisibility() == VISIBLE) {
            mControlExposeSelf.setVisibility(mExposeSelfVisible ? VISIBLE : GONE);
        }
    }

    private void showMore() {
        if (mExposeSelfVisible) {
            mControlExposeSelf.setVisibility(VISIBLE);
        }
        mControlHideRole.setVisibility(VISIBLE);
        mControlEffect.setVisibility(VISIBLE);
        mControlHelp.setVisibility(VISIBLE);
        btnSettings.setVisibility(VISIBLE);
    }

    private void hideMore() {
        mControlExposeSelf.setVisibility(GONE);
        mControlEffect.setVisibility(GONE);
        mControlHideRole.setVisibility(GONE);
        mControlHelp.setVisibility(GONE);
        btnSettings.setVisibility(GONE);
    }

    private void animator(boolean more, int width) {
        if (mAttachActionLayout != null && mControlShowMore != null && rootView != null) {
            // Disabled for the animation's duration so a tap cannot start an overlapping toggle;
            // onAnimationEnd re-enables it.
            mControlShowMore.setEnabled(false);

            // Expanding moves the attached layout from 0 to -width; collapsing moves it back.
            int start = more ? 0 : -width,end = more ? -width : 0;
            int extendWidth = mControlShowMore.getWidth();
            // Number of stagger steps; extendWidth is nonzero here, because getOffset returns a
            // positive width only when the toggle's width is positive. E.g. width 160 and toggle
            // width 40 give dt 4.
            int dt = width/extendWidth;
            List<Animator> animatorList = new ArrayList<>();
            animatorList.add(ObjectAnimator.ofFloat(mAttachActionLayout, "translationX", start, end));
            for (int i = 0, len = rootView.getChildCount(); i < len; i++) {
                View view = rootView.getChildAt(i);
                if (view.getVisibility() == VISIBLE && dt > 0) {
                    // When expanding, visible children start 4, 3, 2, then 1 toggle widths to the
                    // right (160, 120, 80, 40 in the example) and fade in from 0.1 to full alpha;
                    // collapsing reverses both. Once dt reaches 0, further visible children are
                    // not animated.
                    animatorList.add(ObjectAnimator.ofFloat(view, "translationX", more ? extendWidth * dt : 0, more ? 0 : extendWidth * dt));
                    animatorList.add(ObjectAnimator.ofFloat(view, "alpha", more ? 0.1f : 1, more ? 1 : 0.1f));
                    dt--;
                }
            }

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorList);
            animatorSet.setDuration(300);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mControlShowMore.setEnabled(true);
                }
            });
            animatorSet.start();
        }
    }

    public MultiEventAnimateButton getShowMoreButton() {
        return mControlShowMore;
    }

    public void release() {
        // With the listener cleared, later taps are not forwarded.
        mListener = null;
        mControlShowMore.release();
        mControlHideRole.release();
        mControlExposeSelf.release();
        mControlHelp.release();
        rootView.removeAllViews();
    }

    public interface ControlItemClickListener {
        /**
         * show is true when the row is being expanded; offset is the pixel distance from
         * getOffset.
         */
        void onShowMoreClick(View v, boolean show, int offset);
        void onExposeSelfClick(View v);
        void onEffectClick(View v);
        void onHideRoleClick(View v, boolean hide);
        void onHelpClick(View v);
        void onSettingsClick(View v);
        void onBackHomeClick(View v);
    }
}
