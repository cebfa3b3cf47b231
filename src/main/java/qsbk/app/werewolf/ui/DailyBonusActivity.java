/*
 * Shows a seven-day sign-in screen: six per-day reward views plus a final box with its own button.
 * initData fetches the day count and whether today can be signed, then initDailyBonus sets each
 * day view's status and the final button's look and click handler. Signing one of the first six
 * days goes through postDailyBonus, called back by the day view. Signing on the seventh day posts
 * the same sign request, then plays a two-stage box-opening overlay. Both sign paths write
 * "can_sign_today" = false to preferences.
 */
package qsbk.app.werewolf.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.ui.room.animhelper.OpenBoxAnimView;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.AnimateStrokeTextView;
import qsbk.app.werewolf.widget.DailyBonusItemView;
import qsbk.app.werewolf.widget.SoundClickListener;

public class DailyBonusActivity extends ScreenShotListenActivity implements DailyBonusItemView.DailyBonusListener {

    /**
     * This is the button under the final box. It is enabled only when six days are signed and
     * today can still be signed.
     */
    private AnimateStrokeTextView mBtnOpenFinalBonus;//每日签到按钮
    private ImageView mIvLastBonusBox;//签到最后一个礼盒
    private ImageView mIvLastBonusReceived;
    /**
     * The six day views are kept in order, so a list index equals the number of days signed before
     * that day.
     */
    private List<DailyBonusItemView> mItemView;//加时卡奖励控件集合
    /**
     * Filled from the sign-info response before initDailyBonus reads it. Until then it stays
     * false.
     */
    private boolean mCanSignToday;//当天是否可以签到
    private OpenBoxAnimView mOpenBoxAnimView;//开箱子动画加载层

    public static void launch(Context context) {
        Intent intent = new Intent(context, DailyBonusActivity.class);
        context.startActivity(intent);
        AppHelper.noOverridePendingTransition(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_daily_bonus;
    }

    @Override
    protected void initView() {
        // The list order must match day order because initDailyBonus compares indices with the day
        // count.
        mItemView = new ArrayList<>();
        DailyBonusItemView mCusFirstDay = (DailyBonusItemView) findViewById(R.id.cus_first_day);
        DailyBonusItemView mCusSecondDay = (DailyBonusItemView) findViewById(R.id.cus_second_day);
        DailyBonusItemView mCusThirdDay = (DailyBonusItemView) findViewById(R.id.cus_third_day);
        DailyBonusItemView mCusFourthDay = (DailyBonusItemView) findViewById(R.id.cus_fourth_day);
        DailyBonusItemView mCusFifthDay = (DailyBonusItemView) findViewById(R.id.cus_fifth_day);
        DailyBonusItemView mCusSixthDay = (DailyBonusItemView) findViewById(R.id.cus_sixth_day);
        mItemView.add(mCusFirstDay);
        mItemView.add(mCusSecondDay);
        mItemView.add(mCusThirdDay);
        mItemView.add(mCusFourthDay);
        mItemView.add(mCusFifthDay);
        mItemView.add(mCusSixthDay);
        for (DailyBonusItemView view : mItemView) {
            view.setOnDailyBonusListener(this);
        }
        mBtnOpenFinalBonus = (AnimateStrokeTextView) findViewById(R.id.btn_open_final_bonus);
        ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
        ivClose.setImageResource(R.drawable.btn_close);
        ivClose.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                finish();
            }
        });
        mOpenBoxAnimView = (OpenBoxAnimView) findViewById(R.id.open_box_anim_view);
        mIvLastBonusBox = (ImageView) findViewById(R.id.iv_last_bonus_box);
        mIvLastBonusReceived = (ImageView) findViewById(R.id.iv_last_bonus_received);
        setTitle("每日签到");
    }

    /**
     * 获取签到信息
     */
    @Override
    protected void initData() {
        // wrapRequest ties the request to this screen's lifecycle, so the callback is not
        // delivered after the screen is torn down.
        wrapRequest(ApiManager.getInstance().getAccountLoader().getUserSignInfo())
                .subscribe(new ApiObserver() {

                    @Override
                    protected void onSuccess(JSONObject obj) {
                        int dayCnt = obj.optInt("day_count", 0);
                        // The server sends can_sign as an int. Only 1 counts as true.
                        mCanSignToday = obj.optInt("can_sign", 0) == 1;
                        initDailyBonus(dayCnt);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // -1 matches no index, so every day shows status 3 and the final button
                        // falls into the inactive branch.
                        initDailyBonus(-1);
                    }
                });
    }

    /**
     * 初始化每日签到控件状态
     *
     * @param dayCnt 已签到天数
     */
    private void initDailyBonus(int dayCnt) {
        // Days before dayCnt get status 1, the day at dayCnt gets 2 if it can be signed or 3 if
        // not, and later days get 3. With dayCnt 2 and signing allowed, the statuses are
        // 1,1,2,3,3,3.
        for (int i = 0; i < mItemView.size(); i++) {
            if (i < dayCnt) {
                mItemView.get(i).setStatus(1);
            } else if (i == dayCnt) {
                if (mCanSignToday) mItemView.get(i).setStatus(2);
                else mItemView.get(i).setStatus(3);
            } else {
                mItemView.get(i).setStatus(3);
            }
        }
        // With six days signed, the seventh sign goes through the final box. With six days and
        // signing not allowed, the code reaches the last branch and the button stays inactive.
        if (dayCnt == 6 && mCanSignToday) {
            // Color 0 is passed as the filter, so the box is not grayed like in the received
            // state.
            mIvLastBonusBox.setColorFilter(0);
            mBtnOpenFinalBonus.setBackgroundResource(R.drawable.bg_btn_yellow);
            mBtnOpenFinalBonus.setText("签到");
            mBtnOpenFinalBonus.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    // This is the same sign request as postDailyBonus. Its result carries before
                    // and after totals for cards and coins, which feed the two animation stages.
                    wrapRequest(ApiManager.getInstance().getAccountLoader().postUserSign())
                            .subscribe(new ApiObserver() {

                                @Override
                                protected void onSuccess(JSONObject result) {
                                    //今日已签，置为false
                                    PreferenceUtils.instance().putBoolean("can_sign_today", false);
                                    int oldCard = result.optInt("old_card", 0);
                                    int card = result.optInt("card", 0);
                                    int oldCoin = result.optInt("old_coin", 0);
                                    int coin = result.optInt("coin", 0);
                                    doOpenBoxAnim(oldCard, card, oldCoin, coin);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                }

                            });
                }
            });
        } else if (dayCnt == 7) {
            // Zero saturation turns the final box grayscale. Together with half alpha and the
            // received marker, this shows the box as already claimed.
            ColorMatrix mColorMatrix = new ColorMatrix();
            mColorMatrix.setSaturation(0);
            ColorMatrixColorFilter mrf = new ColorMatrixColorFilter(
                    mColorMatrix);
            mIvLastBonusReceived.setVisibility(View.VISIBLE);
            mIvLastBonusBox.setColorFilter(mrf);
            mIvLastBonusBox.setAlpha(0.5f);
            mBtnOpenFinalBonus.setBackgroundResource(R.drawable.bg_btn_brown);
            mBtnOpenFinalBonus.setText("已签到");
            // Both listeners are cleared, so a handler set on an earlier pass cannot post a sign
            // again.
            mBtnOpenFinalBonus.setOnTouchListener(null);
            mBtnOpenFinalBonus.setOnClickListener(null);
        } else {
            // This covers fewer than six days, a failed fetch, or six days with signing not
            // allowed. The button shows "签到" with no handler.
            mBtnOpenFinalBonus.setBackgroundResource(R.drawable.bg_btn_dark);
            mBtnOpenFinalBonus.setText("签到");
            mBtnOpenFinalBonus.setOnTouchListener(null);
            mBtnOpenFinalBonus.setOnClickListener(null);
        }
    }

    /**
     * 开箱子动画
     *
     * @param oldCard 加时卡签到前总数
     * @param card    加时卡签到后总数
     * @param oldCoin 飞币签到前总数
     * @param coin    飞币签到后总数
     */
    private void doOpenBoxAnim(final int oldCard, final int card, final int oldCoin, final int coin) {
        // The overlay plays the card stage at once. Each tap after that moves it along: the first
        // tap after the card stage plays the coin stage, and a tap once all rewards are shown
        // hides it.
        mOpenBoxAnimView.setVisibility(View.VISIBLE);
        mOpenBoxAnimView.setOpenBoxFinishListener(new OpenBoxAnimView.OpenBoxFinishListener() {
            @Override
            public void openBoxEnd() {
                // When the animation ends, the final box switches to the same claimed look as the
                // dayCnt == 7 branch, without refetching sign info.
                ColorMatrix mColorMatrix = new ColorMatrix();
                mColorMatrix.setSaturation(0);
                ColorMatrixColorFilter mrf = new ColorMatrixColorFilter(
                        mColorMatrix);
                mIvLastBonusReceived.setVisibility(View.VISIBLE);
                mIvLastBonusBox.setColorFilter(mrf);
                mIvLastBonusBox.setAlpha(0.5f);
                mBtnOpenFinalBonus.setBackgroundResource(R.drawable.bg_btn_brown);
                mBtnOpenFinalBonus.setText("已签到");
                mBtnOpenFinalBonus.setOnTouchListener(null);
                mBtnOpenFinalBonus.setOnClickListener(null);

            }
        });
        mOpenBoxAnimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFirstAnimFinish and isAllBonusReceived are read directly from OpenBoxAnimView.
                // Taps while the first stage is still running do nothing.
                if (mOpenBoxAnimView.isFirstAnimFinish && !mOpenBoxAnimView.isAllBonusReceived) {
                    //第一次点击箱子打开，再次点击播放第二次动画
                    mOpenBoxAnimView.playOpenBoxSecond(oldCoin, coin);
                } else if (mOpenBoxAnimView.isAllBonusReceived) {
                    //所有动画执行完毕，再次点击关闭播放动画界面
                    mOpenBoxAnimView.setVisibility(View.GONE);
                }
            }
        });
        mOpenBoxAnimView.playOpenBox(oldCard, card);
    }

    @Override
    public void onBackPressed() {
        // Back closes the overlay first when it is showing. A second back leaves the screen.
        if (mOpenBoxAnimView.getVisibility() == View.VISIBLE) mOpenBoxAnimView.setVisibility(View.GONE);
        else super.onBackPressed();
    }

    /**
     * 每日签到领取加时卡
     *
     * @param dailyBonusItemView 点击的加时卡控件
     */
    @Override
    public void postDailyBonus(final DailyBonusItemView dailyBonusItemView) {
        // Called by a day view when it is tapped. The view's reward animation and the toast run
        // only after the server confirms the sign.
        wrapRequest(ApiManager.getInstance().getAccountLoader().postUserSign())
                .subscribe(new ApiObserver() {

                    @Override
                    protected void onSuccess(JSONObject result) {
                        //今日已签，置为false
                        PreferenceUtils.instance().putBoolean("can_sign_today", false);
                        // The cards gained are the new total minus the old total. For example,
                        // card 5 and old_card 3 give 2, which the toast reports.
                        final int finalCard = result.optInt("card", 0) - result.optInt("old_card", 0);
                        dailyBonusItemView.doGetBonusAnim();
                        ToastUtils.show(String.format("签到成功\n已领取 %d 张加时卡", finalCard));
                    }

                });
    }
}
