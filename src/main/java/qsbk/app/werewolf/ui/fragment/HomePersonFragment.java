/*
 * Shows the signed-in user's profile: avatar, name, gender icon, ID, month-card marker, level with
 * an experience bar, win counts and cup counts. refreshUI draws from two sources. initData fetches
 * fresh user info from the account API and stores it in AccountManager, while onResume redraws
 * from the user cached there. One SoundClickListener handles the avatar, month-card and history
 * clicks by view id.
 */
package qsbk.app.werewolf.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.HistoryDialog;
import qsbk.app.werewolf.dialog.pay.MoreTimeCardDialog;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.ui.common.ImageViewerActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.widget.ProgressView;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 首页-个人
 */
public class HomePersonFragment extends RxSupportFragment {

    private SimpleDraweeView mAvatarView;
    private TextView mUsernameView;
    private ImageView mGenderView;
    private TextView mUserIdView;
    /**
     * Month-card icon, shown only when the user's mon_card_expire is nonzero.
     */
    private View mMonthCardView;

    private TextView mLevelView;
    private ProgressView mExperienceProgress;
    private TextView mWerewolfWinView;
    private TextView mHumanWinView;
    private TextView mLoverWinView;

    private TextView mWeekCupView;
    private TextView mLastWeekCupView;
    private TextView mMostWeekCupView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_person;
    }

    @Override
    protected void initView() {
        mAvatarView = $(R.id.avatar);
        mUsernameView = $(R.id.username);
        mGenderView = $(R.id.gender);
        mUserIdView = $(R.id.userid);
        mMonthCardView = $(R.id.iv_more_time_card);

        mExperienceProgress = $(R.id.experience_progress);
        mLevelView = $(R.id.level);
        mWerewolfWinView = $(R.id.tv_werewolf_win);
        mHumanWinView = $(R.id.tv_human_win);
        mLoverWinView = $(R.id.tv_lover_win);

        mWeekCupView = $(R.id.tv_week_cup);
        mLastWeekCupView = $(R.id.tv_last_week_cup);
        mMostWeekCupView = $(R.id.tv_most_week_cup);

        // The same medium font is applied to the level and to every win and cup counter.
        mLevelView.setTypeface(FontCache.getBloggerSanMediumFont());
        mWerewolfWinView.setTypeface(FontCache.getBloggerSanMediumFont());
        mHumanWinView.setTypeface(FontCache.getBloggerSanMediumFont());
        mLoverWinView.setTypeface(FontCache.getBloggerSanMediumFont());

        mWeekCupView.setTypeface(FontCache.getBloggerSanMediumFont());
        mLastWeekCupView.setTypeface(FontCache.getBloggerSanMediumFont());
        mMostWeekCupView.setTypeface(FontCache.getBloggerSanMediumFont());

        // All three clickable views share one listener that switches on the view id.
        mMonthCardView.setOnClickListener(mListener);
        mAvatarView.setOnClickListener(mListener);
        $(R.id.history).setOnClickListener(mListener);
    }

    @Override
    protected void initData() {
        // Fetches the user whose ID AccountManager currently holds.
        wrapRequest(ApiManager.getInstance().getAccountLoader()
                .getUserInfo(AccountManager.getInstance().getUserId()))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        // A response with no user, or a null one, is ignored and leaves both the
                        // views and the cached user as they were.
                        if(jsonObject.isNull("user")) return ;

                        WUser user = JsonUtils.fromJson(jsonObject.optJSONObject("user").toString(), WUser.class);
                        refreshUI(user);
                        // 更新AccountManager中的值
                        AccountManager.getInstance().setUser(user);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the avatar view's queue, so the redraw runs on the UI thread after resume with
        // whatever user AccountManager holds at that moment; a null user leaves the views
        // untouched.
        mAvatarView.post(new Runnable() {
            @Override
            public void run() {
                refreshUI(AccountManager.getInstance().getUser());
            }
        });
    }

    private void refreshUI(WUser user) {
        if(user != null) {
            // The placeholder is set first so a user with an empty avatar does not keep the image
            // of an earlier draw.
            mAvatarView.setImageResource(R.drawable.ic_login_edit_avatar);
            if (!TextUtils.isEmpty(user.avatar)) {
                ImageLoader.getInstance().loadAvatar(mAvatarView,
                        user.avatar,
                        ImageLoader.getInstance().getEditAvatarOverlayDrawable());
            }
            mUsernameView.setText(user.name);
            // "f" and "m" show an icon and "u" hides the view; any other value, including null,
            // leaves the gender view as it was.
            if (TextUtils.equals("f", user.gender)) {
                mGenderView.setVisibility(View.VISIBLE);
                mGenderView.setImageResource(R.drawable.ic_female);
            } else if (TextUtils.equals("m", user.gender)) {
                mGenderView.setVisibility(View.VISIBLE);
                mGenderView.setImageResource(R.drawable.ic_male);
            } else if (TextUtils.equals("u", user.gender)) {
                mGenderView.setVisibility(View.GONE);
            }
            // A zero expiry hides the month-card icon; any other value shows it.
            mMonthCardView.setVisibility(user.mon_card_expire == 0 ? View.GONE : View.VISIBLE);

            mUserIdView.setText("ID：" + user.id);

            mLevelView.setText(String.valueOf(user.level));
            // The maximum is the larger of up and exp, so it is never below the current value;
            // e.g. exp 120 with up 100 gives setProgress(120, 120).
            mExperienceProgress.setProgress(user.exp, user.up > user.exp ? user.up : user.exp);
            // 胜场
            mWerewolfWinView.setText(String.valueOf(user.w_win));
            mHumanWinView.setText(String.valueOf(user.h_win));
            mLoverWinView.setText(String.valueOf(user.l_win));

            mWeekCupView.setText(String.valueOf(user.cup));
            mLastWeekCupView.setText(String.valueOf(user.last_cup));
            mMostWeekCupView.setText(String.valueOf(user.high_cup));
        }
    }

    private void showMoreCardDialog() {
        new MoreTimeCardDialog(getContext(), 0).show();
    }

    private SoundClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.avatar:
                    // The avatar URL comes from the cached user in AccountManager, not the user
                    // last drawn, and the viewer opens from the avatar's on-screen rectangle; an
                    // empty URL does nothing.
                    if (!TextUtils.isEmpty(AccountManager.getInstance().getUser().avatar))
                        ImageViewerActivity.launch(getContext(),
                                AccountManager.getInstance().getUser().avatar,
                                AppHelper.getRectOnScreen(mAvatarView));
                    break;
                case R.id.iv_more_time_card:
                    showMoreCardDialog();
                    break;
                case R.id.history:
                    // Opens the history dialog with a full-screen dialog style.
                    HistoryDialog dialog = new HistoryDialog(getContext(), R.style.SimpleDialog_Fullscreen);
                    dialog.show();
                    break;
            }

        }
    };
}
