/*
 * Home header showing the current user's avatar, level, cup count and diamond balance. It has
 * three modes (rank tabs, edit button, normal user info), and each mode shows exactly one of those
 * sections. The layout is inflated once in the constructor, and one shared listener dispatches
 * every click by view id. The rank tabs post a map event on the default EventBus and mark
 * themselves selected. refreshUserData fills the fields from a given user or the stored user. The
 * diamond balance is always fetched from the server separately. refreshUserDataFromServer fetches
 * the user, displays it, then stores it in AccountManager.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.friend.UserInfoDialog;
import qsbk.app.werewolf.ui.login.EditAvatarAndNameActivity;
import qsbk.app.werewolf.ui.pay.PayActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.CountFormatter;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;

public class HomeHeaderView extends LinearLayout {
    private SimpleDraweeView avatar;
    private TextView level;

    private TextView mCupTv;
    private TextView mDiamondTv;

    private View mDiamondLayout;
    private View mEditView;
    private View mCupLayout;
    private View mNormalView;

    private StrokeTextView mTotalTab;
    private StrokeTextView mThisWeekTab;
    private StrokeTextView mLastWeekTab;

    private View mRankLayout;

    public HomeHeaderView(Context context) {
        this(context, null);
    }

    public HomeHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Clears any children so the inflated header is the only one.
        removeAllViews();
        // Inflated without a parent, so its root layout params are dropped; explicit params are
        // supplied when it is added below.
        View view = LayoutInflater.from(context).inflate(R.layout.main_header, null);
        mDiamondLayout = view.findViewById(R.id.diamond_layout);
        mEditView = view.findViewById(R.id.edit);
        mNormalView = view.findViewById(R.id.user_info_layout);
        mCupLayout = view.findViewById(R.id.cup_layout);
        mDiamondTv = (TextView) view.findViewById(R.id.tv_diamond);
        mCupTv = (TextView) view.findViewById(R.id.tv_cup);

        avatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
        level = (TextView) view.findViewById(R.id.level);

        mRankLayout = view.findViewById(R.id.rank_layout);
        mLastWeekTab = (StrokeTextView) view.findViewById(R.id.tab_last_week);
        mThisWeekTab = (StrokeTextView) view.findViewById(R.id.tab_this_week);
        mTotalTab = (StrokeTextView) view.findViewById(R.id.tab_total);

        // Instance field initializers run after super() returns and before initView, so mListener
        // is already non-null here.
        mLastWeekTab.setOnClickListener(mListener);
        mThisWeekTab.setOnClickListener(mListener);
        mTotalTab.setOnClickListener(mListener);
        // The this-week tab starts selected.
        setSelectedButton(mThisWeekTab);

        LinearLayout.LayoutParams lpSize = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(view, lpSize);

        mDiamondTv.setTypeface(FontCache.getBloggerSanBoldFont());
        mCupTv.setTypeface(FontCache.getBloggerSanBoldFont());
        level.setTypeface(FontCache.getBloggerSanBoldFont());
        mDiamondLayout.setOnClickListener(mListener);
        mCupLayout.setOnClickListener(mListener);
        level.setOnClickListener(mListener);
        avatar.setOnClickListener(mListener);

        mEditView.setOnClickListener(mListener);
    }

    private void setSelectedButton(StrokeTextView btn) {
        // Clearing all three before selecting one keeps exactly one tab selected.
        mLastWeekTab.setSelected(false);
        mThisWeekTab.setSelected(false);
        mTotalTab.setSelected(false);
        btn.setSelected(true);
    }

    /**
     * Rank mode hides both the edit button and the user info section.
     */
    public void setRank() {
        mRankLayout.setVisibility(View.VISIBLE);
        mEditView.setVisibility(View.GONE);
        mNormalView.setVisibility(View.GONE);
    }

    public void setNormal() {
        mRankLayout.setVisibility(View.GONE);
        mEditView.setVisibility(View.GONE);
        mNormalView.setVisibility(View.VISIBLE);
    }

    public void setEdit() {
        mRankLayout.setVisibility(View.GONE);
        mEditView.setVisibility(View.VISIBLE);
        mNormalView.setVisibility(View.GONE);
    }

    private void toEditMineInfo() {
        EditAvatarAndNameActivity.launch(getContext(),
                EditAvatarAndNameActivity.StartType.EDIT,
                AccountManager.getInstance().getUser().name,
                AccountManager.getInstance().getUser().avatar,
                false);
    }

    /**
     * One listener serves every clickable child and dispatches by view id. cup_layout and level
     * are registered but fall to default, so clicking them does nothing here.
     */
    private SoundClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.diamond_layout:
                    PayActivity.launch(getContext());
                    break;
                case R.id.edit:
                    toEditMineInfo();
                    break;
                case R.id.avatar:
                    showMyInfo();
                    break;
                case R.id.tab_last_week:
                    // Each tab posts a map with a single "type" key, and subscribers tell the tabs
                    // apart by its value. The event is posted before the selection changes.
                    Map<String, Integer> lastWeekEvent = new HashMap<String, Integer>();
                    lastWeekEvent.put("type", -1007);
                    EventBus.getDefault().post(lastWeekEvent);
                    setSelectedButton(mLastWeekTab);
                    break;
                case R.id.tab_this_week:
                    Map<String, Integer> thisWeekEvent = new HashMap<String, Integer>();
                    thisWeekEvent.put("type", -1008);
                    EventBus.getDefault().post(thisWeekEvent);
                    setSelectedButton(mThisWeekTab);
                    break;
                case R.id.tab_total:
                    Map<String, Integer> map = new HashMap<String, Integer>();
                    map.put("type", -1009);
                    EventBus.getDefault().post(map);
                    setSelectedButton(mTotalTab);
                    break;
                default:
                    break;
            }
        }
    };

    private void showMyInfo() {
        // When the dialog closes, the header refreshes with the user it returns. A null user there
        // falls back to the stored user.
        UserInfoDialog wrapper = new UserInfoDialog(getContext(), AccountManager.getInstance().getUser());
        wrapper.setOnUserInfoCloseListener(new UserInfoDialog.OnUserInfoCloseListener() {
            @Override
            public void onInfoDialogClose(int type, WUser mUser) {
                refreshUserData(mUser);
            }
        });
        wrapper.show();
    }

    /**
     * Last avatar URL loaded, so the image is reloaded only when the URL changes.
     */
    private String avatarUrl;

    public void refreshUserData(WUser user) {
        if (user == null)
            user = AccountManager.getInstance().getUser();
        if (user != null) {
            // With cached "a" and user avatar "a", the load is skipped; with "b" it reloads. While
            // the cache is empty or null, every call reloads.
            if (TextUtils.isEmpty(avatarUrl) || !TextUtils.equals(avatarUrl, user.avatar)) {
                avatarUrl = user.avatar;
                ImageLoader.getInstance().loadAvatar(avatar, avatarUrl, ImageLoader.getInstance().getHomeAvatarOverlayDrawable());
            }
            // The balance arrives asynchronously, so the diamond text changes only when that
            // request succeeds.
            updateBalance();
            level.setText(String.valueOf(user.level));
            mCupTv.setText(String.valueOf(user.cup));
        } else {
            // Clearing the cache makes the next user's avatar load. Cup and diamond texts are left
            // unchanged in this branch.
            avatarUrl = null;
            ImageLoader.getInstance().loadAvatar(avatar, "", ImageLoader.getInstance().getHomeAvatarOverlayDrawable());
            level.setText("0");
        }
    }

    private void updateBalance() {
        ApiManager.getInstance().getAccountLoader().getUserBalance().subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                // A missing "coin" counts as 0. The text is formatted from the value just stored
                // in AccountManager.
                long coin = jsonObject.optLong("coin", 0);
                AccountManager.getInstance().setBalance(coin);
                mDiamondTv.setText(CountFormatter.format1(AccountManager.getInstance().getBalance()));
            }

        });
    }

    /**
     * 刷新 cup 和 level
     */
    public void refreshUserDataExceptAvatar() {
        // Like refreshUserData but leaves the avatar alone, and it also refreshes the balance.
        // Without a stored user it does nothing.
        WUser user = AccountManager.getInstance().getUser();
        if (user != null) {
            updateBalance();
            mCupTv.setText(String.valueOf(user.cup));
            level.setText(String.valueOf(user.level));
        }
    }

    public void refreshUserDataFromServer() {
        // Does nothing when not logged in.
        if (AccountManager.getInstance().isLogin()) {
            ApiManager.getInstance().getAccountLoader().getUserInfo(AccountManager.getInstance().getUserId()).subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject jsonObject) {
                    // isNull is true for a missing key or JSON null, and either case leaves the
                    // header unchanged.
                    if (!jsonObject.isNull("user")) {
                        JSONObject u = jsonObject.optJSONObject("user");
                        WUser user = JsonUtils.fromJson(u.toString(), WUser.class);
                        // The user is rendered before it is stored, so the displayed and stored
                        // data come from the same response.
                        refreshUserData(user);
                        AccountManager.getInstance().setUser(user);
                    }
                }

                @Override
                protected void onFailed(int code, String msg) {
                    super.onFailed(code, msg);
                    // On failure the header falls back to the user stored locally.
                    refreshUserData(null);
                }
            });
        }
    }
}
