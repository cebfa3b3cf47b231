/*
 * Shows a player's ranked-match status: up to three cup results for the day, a countdown to the
 * ranked window opening or closing, a start button, and a top-three preview of the weekly rank.
 * initData restores the last saved rank status from preferences so the screen has content before
 * the network answers. Each gain of window focus calls fetchRankData, which sends the user-status
 * and weekly-rank requests side by side. A successful status response is saved back to preferences
 * and passed to refreshUI, which sets the lock layout, the start button's state and the cup slots,
 * and restarts the countdown; when the countdown ends the data are fetched again. The start
 * button's selected state is the shared flag: unselected launches a ranked room, selected only
 * shows a toast.
 */
package qsbk.app.werewolf.rank;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.SimpleRankAdapter;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.dialog.NoviceGuideDialog;
import qsbk.app.werewolf.dialog.UserInfoDialog;
import qsbk.app.werewolf.dialog.base.BaseDialog;
import qsbk.app.werewolf.model.GameAnnouncement;
import qsbk.app.werewolf.model.HomeGameItem;
import qsbk.app.werewolf.model.RankInfo;
import qsbk.app.werewolf.model.UserRankInfo;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.ClockView;
import qsbk.app.werewolf.widget.EmptyView;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.WaitingProgressView;

public class RankDialog extends BaseDialog {
    private TextView mRankResult1;
    private TextView mRankResult2;
    private TextView mRankResult3;

    private ImageView mRankCup1;
    private ImageView mRankCup2;
    private ImageView mRankCup3;
    private View mStartRankBtn;
    private TextView mStartRankBtnDesc;

    private ClockView mClockView;
    private TextView mRankTimeTip;
    private TextView mRankTimeDesc;

    private TextView mRankTitle;
    private TextView mRankDesc;
    private TextView mRankBtn;

    private WaitingProgressView mProgressView;
    private EmptyView mEmptyTip;
    private RecyclerView mRankSimpleUserRv;
    /**
     * The list handed to the adapter in initData; the weekly-rank callback clears and refills this
     * same list and then notifies the adapter.
     */
    private List<RankInfo> simpleUsers;
    private SelectableAdapter rankSimpleUserAdapter;

    private View mLockLayout;
    private TextView mLockTip;
    private View mRankResultLayout;
    private View mTimeLayout;
    /**
     * Last status passed to refreshUI, from the cache or the network; the start-button click reads
     * its cups to choose which toast to show.
     */
    private UserRankInfo userRankInfo;

    /**
     * The game item supplies the room code, the minimum level and the lock reason text; refreshUI
     * and the click handler read its level without a null check, so callers pass a non-null item.
     */
    public RankDialog(Fragment fragment, HomeGameItem gameItem) {
        super(fragment);

        mFragment = fragment;
        mRankGameItem = gameItem;
    }

    private HomeGameItem mRankGameItem;

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_compete;
    }

    @Override
    protected void initView() {
        super.initView();

        mRankResult1 = (TextView) findViewById(R.id.rank_result1);
        mRankResult2 = (TextView) findViewById(R.id.rank_result2);
        mRankResult3 = (TextView) findViewById(R.id.rank_result3);

        mRankResult1.setTypeface(FontCache.getBloggerSanBoldFont());
        mRankResult2.setTypeface(FontCache.getBloggerSanBoldFont());
        mRankResult3.setTypeface(FontCache.getBloggerSanBoldFont());

        mRankCup1 = (ImageView) findViewById(R.id.rank_cup1);
        mRankCup2 = (ImageView) findViewById(R.id.rank_cup2);
        mRankCup3 = (ImageView) findViewById(R.id.rank_cup3);
        mStartRankBtn = findViewById(R.id.start_rank_btn);
        mStartRankBtnDesc = (TextView) findViewById(R.id.start_rank_btn_desc);

        mClockView = (ClockView) findViewById(R.id.clock_view);
        mRankTimeTip = (TextView) findViewById(R.id.rank_time_tip);
        mRankTimeDesc = (TextView) findViewById(R.id.rank_time_desc);
        mRankTitle = (TextView) findViewById(R.id.rank_title);
        mRankDesc = (TextView) findViewById(R.id.rank_desc);
        mRankBtn = (TextView) findViewById(R.id.rank_btn);

        mProgressView = (WaitingProgressView) findViewById(R.id.loading);
        mEmptyTip = (EmptyView) findViewById(R.id.empty);
        // This empty view is shown or hidden by the weekly-rank callback depending on whether the
        // preview list ended up empty.
        mEmptyTip.setContent("（暂无排名）", null, null);

        mRankSimpleUserRv = (RecyclerView) findViewById(R.id.rank_simple_user_rv);

        mLockLayout = findViewById(R.id.lock_layout);
        mLockTip = (TextView) findViewById(R.id.game_open_tips);
        mRankResultLayout = findViewById(R.id.rank_result_layout);
        mTimeLayout = findViewById(R.id.time_layout);

        // Listeners are attached last because the click handlers read views found above, such as
        // mStartRankBtn.
        initListener();
    }

    private void initListener() {
        mStartRankBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // refreshUI selects the button when the user is below the required level, ranked
                // is closed or three games are already played; only the unselected state starts a
                // game.
                if (!mStartRankBtn.isSelected()) {
                    startRankGame();
                } else {
                    // The level check comes first, so a logged-in user below the item's level gets
                    // the item's reason text, the same text refreshUI puts on the lock layout.
                    if (AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUser().level < mRankGameItem.level) {
                        ToastUtils.show(mRankGameItem.reason);
                    } else {
                        //如果已经获取到了userRankInfo并且有三把结果，则提示明天再来。否则提示排位赛未开始
                        if (userRankInfo == null
                                || userRankInfo.cups == null
                                || userRankInfo.cups.size() < 3) {
                            ToastUtils.show("排位赛还未开始，请耐心等待");
                        } else {
                            ToastUtils.show("排位赛每日上限3局，明日再战");
                        }
                    }
                }
            }
        });
        mRankBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                showRank();
            }
        });
    }

    @Override
    protected void initData() {
        simpleUsers = new ArrayList<>();
        rankSimpleUserAdapter = new SimpleRankAdapter(mFragment.getContext(), simpleUsers);

        rankSimpleUserAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int pos) {
                // The bounds check skips clicks whose position no longer matches the list, for
                // example while a refresh has just cleared and refilled it.
                if (pos >= 0 && pos < simpleUsers.size()) {
                    RankInfo rankInfo = simpleUsers.get(pos);
                    UserInfoDialog userInfoDialog = new UserInfoDialog(mFragment, rankInfo);
                    userInfoDialog.show();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int pos) {
                return false;
            }
        });

        mRankSimpleUserRv.setLayoutManager(new LinearLayoutManager(mFragment.getContext(), LinearLayoutManager.VERTICAL, false));
        mRankSimpleUserRv.setAdapter(rankSimpleUserAdapter);
        rankSimpleUserAdapter.notifyDataSetChanged();

        // Holds the raw JSON of the last successful status fetch; the empty default means nothing
        // was saved, and the views keep their layout defaults until the network answers.
        String rankInfo = PreferenceUtils.instance().getString("rank_info", "");
        if (!TextUtils.isEmpty(rankInfo)) {
            UserRankInfo rankInfo1 = JsonUtils.fromJson(rankInfo, UserRankInfo.class);
            refreshUI(rankInfo1);
        }

        // When no announcement is found, the title and description keep their layout text and the
        // description gets no click listener.
        final GameAnnouncement version = GameConfigCache.getInstance().findVersionByArea("R");
        if (version != null) {
            mRankTitle.setText(version.title);
            mRankDesc.setText(version.getText());

            mRankDesc.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    NoviceGuideDialog noviceGuideDialog = new NoviceGuideDialog(getContext(), version != null ? version.url : "", true);
                    noviceGuideDialog.show();
                }
            });
        }
    }

    @Override
    public String getMessage() {
        return "排位赛";
    }

    @Override
    protected boolean showEnterAnim() {
        return true;
    }

    @Override
    protected boolean showDialogContentBg() {
        return false;
    }

    private void startRankGame() {
        if (mFragment != null && mRankGameItem != null) {
            // Nothing is launched if either the fragment or the game item is null.
            RoomIndexActivity.launch(
                    mFragment.getContext(),
                    mRankGameItem.code,
                    "ranking"
            );
        }
    }

    private void showRank() {
        if (mFragment != null) {
            CompeteRankDialog competeRankDialog = new CompeteRankDialog(mFragment);
            // Closing the rank list through its close listener also dismisses this dialog, so both
            // are removed together.
            competeRankDialog.setOnCloseListener(new CompeteRankDialog.OnCloseListener() {
                @Override
                public void close() {
                    RankDialog.this.dismiss();
                }
            });
            competeRankDialog.show();
        }
    }

    private void refreshUI(UserRankInfo rankInfo) {
        this.userRankInfo = rankInfo;

        // When locked, the results, time tip and time layout are hidden, no countdown is started
        // and the clock is not animated, and the button is selected so a click only shows the
        // reason toast.
        if (AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUser().level < mRankGameItem.level) {
            mLockLayout.setVisibility(View.VISIBLE);
            mLockTip.setText(mRankGameItem.reason);
            mRankResultLayout.setVisibility(View.GONE);
            mRankTimeTip.setVisibility(View.GONE);
            mTimeLayout.setVisibility(View.GONE);
            mStartRankBtn.setSelected(true);
        } else {
            mLockLayout.setVisibility(View.GONE);
            mRankResultLayout.setVisibility(View.VISIBLE);
            mRankTimeTip.setVisibility(View.VISIBLE);
            mTimeLayout.setVisibility(View.VISIBLE);
            // For example open 1 with cups [5, -3] leaves the button unselected with the
            // time-until-end tip; open 0, or exactly three cups, selects it with the
            // time-until-start tip.
            if (rankInfo.open == 0 || (rankInfo.cups != null && rankInfo.cups.size() == 3)) {
                mStartRankBtn.setSelected(true);
                mRankTimeTip.setText("离开始还有");
                mStartRankBtnDesc.setText("休息一下");
            } else {
                mRankTimeTip.setText("离结束还有");
                mStartRankBtn.setSelected(false);
                mStartRankBtnDesc.setText("开始排位");
            }
            // The countdown base class reports ticks to onCountDownTick and calls
            // onCountDownFinish at the end, which fetches fresh status.
            startCountDown(rankInfo.ts);
            mClockView.startTimeAnim();
        }
        // All three slots are cleared first so that a shorter cups list than before leaves no
        // stale values or lit cups.
        mRankResult1.setText("");
        mRankResult2.setText("");
        mRankResult3.setText("");
        mRankCup1.setSelected(false);
        mRankCup2.setSelected(false);
        mRankCup3.setSelected(false);
        if (rankInfo.cups != null) {
            for (int i = 0; i < rankInfo.cups.size(); i++) {
                String cups = "";
                // Only positive values get an explicit plus: 5 shows "+5", 0 shows "0" and -3
                // shows "-3".
                if (rankInfo.cups.get(i) > 0) {
                    cups = "+" + rankInfo.cups.get(i);
                } else {
                    cups = String.valueOf(rankInfo.cups.get(i));
                }

                // Only indexes 0 to 2 have slots, so entries beyond the third are ignored.
                if (i == 0) {
                    mRankResult1.setText(cups);
                    mRankCup1.setSelected(true);
                } else if (i == 1) {
                    mRankResult2.setText(cups);
                    mRankCup2.setSelected(true);
                } else if (i == 2) {
                    mRankResult3.setText(cups);
                    mRankCup3.setSelected(true);
                }
            }
        }
        // The button is re-enabled after every refresh, whether or not the user is locked.
        mStartRankBtn.setEnabled(true);
    }

    @Override
    protected void onCountDownTick(long time) {
        // The tick value is divided by 1000, so it arrives in milliseconds and is formatted as
        // whole seconds.
        mRankTimeDesc.setText(getTimeDesc(time / 1000));
    }

    @Override
    protected boolean onCountDownFinish() {
        //倒计时完成时，重新获取排行榜
        fetchRankData();
        return true;
    }

    private String getTimeDesc(long cost) {
        // At an hour or more the seconds are dropped: 3725 gives 1 hour 2 minutes, 125 gives 2
        // minutes 5 seconds, and 59 gives 59 seconds.
        return cost >= 3600 ?
                String.format("%d时%d分", cost / 3600, cost % 3600 / 60) :
                cost >= 60 ?
                        String.format("%d分%d秒", cost / 60, cost % 60) :
                        String.format("%d秒", cost);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Refetching on each focus gain makes the cups and button state update when the user
        // returns, for example from a ranked room; losing focus stops only the clock animation,
        // not the countdown.
        if (hasFocus) {
            fetchRankData();
        } else {
            mClockView.stopTimeAnim();
        }
    }

    private void fetchRankData() {
        // Loading is started once but stopped only in the weekly-rank request's onFinished, not by
        // the status request.
        mProgressView.startLoading();

        wrapRequest(ApiManager.getInstance().getAccountLoader().getUserRankData())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        UserRankInfo rankInfo = JsonUtils.fromJson(jsonObject.toString(), UserRankInfo.class);
                        if (rankInfo != null) {
                            // The raw JSON is saved only after it parses, so the cache read in
                            // initData holds data that parsed successfully.
                            PreferenceUtils.instance().putString("rank_info", jsonObject.toString());
                            refreshUI(rankInfo);
                        }
                    }
                });

        wrapRequest(ApiManager.getInstance().getGameLoader().getWeekRank())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        // A missing or null "rank" field leaves the list, the adapter and the
                        // empty view untouched.
                        if (!jsonObject.isNull("rank")) {
                            JSONArray rank = jsonObject.optJSONArray("rank");
                            TypeToken<List<RankInfo>> type = new TypeToken<List<RankInfo>>() {
                            };
                            List<RankInfo> infos = JsonUtils.fromJson(rank.toString(), type);
                            // An empty or unparsable list keeps the previous entries, but the
                            // adapter is still notified and the empty view still updated.
                            if (infos != null && infos.size() > 0) {
                                simpleUsers.clear();
                                for (int i = 0; i < infos.size(); i++) {
                                    // Only the first three entries are kept for the preview; the
                                    // loop runs on over the rest without adding them.
                                    if (i < 3) {
                                        simpleUsers.add(infos.get(i));
                                    }
                                }
                            }
                            rankSimpleUserAdapter.notifyDataSetChanged();
                            mEmptyTip.setVisibility(simpleUsers.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    }

                    @Override
                    protected void onFinished() {
                        // The progress view is hidden entirely once the weekly-rank request
                        // finishes, whether it succeeded or not.
                        mProgressView.stopLoading();
                        mProgressView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void dismiss() {
        // Only delegates to the base dismiss; no countdown or request cleanup happens here.
        super.dismiss();
    }
}
