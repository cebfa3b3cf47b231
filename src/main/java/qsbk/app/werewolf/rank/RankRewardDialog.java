/*
 * Fills a weekly rank reward dialog with fixed reward amounts and icons for five places, chosen by
 * the rank type given to the constructor. getViewStubLayoutId names the layout, and initView looks
 * up the labels and icons in it. initData then writes into those views, so it needs initView to
 * have run first. getMessage gives the title text for the same type.
 */
package qsbk.app.werewolf.rank;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseDialog;

/**
 * 功能 排行榜周奖励
 */

public class RankRewardDialog extends BaseDialog {
    /**
     * Rank type from the constructor: 0, 1 or 2 picks a reward table in initData, and any other
     * value makes initData dismiss the dialog.
     */
    private int mRankType;

    /**
     * @param context  activity
     * @param type     0：排位榜，1：人气榜，2：土豪榜
     */
    public RankRewardDialog(Context context, int type) {
        super(context);
        mRankType = type;
    }

    /**
     * Count labels for places one to five, plus a description line that only first place uses.
     */
    private TextView mTvFirstCount, mTvSecondCount, mTvThirdCount, mTvFourthCount, mTvFifthCount, mTvFirstDesc;
    private ImageView mIvFirstType, mIvSecondType, mIvThirdType, mIvFourthType, mIvFifthType;

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_rank_reward;
    }

    /**
     * Each id must exist in the dialog_rank_reward layout, since initData calls setText and
     * setImageResource on these fields without null checks.
     */
    @Override
    protected void initView() {
        super.initView();
        mTvFirstCount = (TextView) findViewById(R.id.tv_reward_first_count);
        mTvSecondCount = (TextView) findViewById(R.id.tv_reward_second_count);
        mTvThirdCount = (TextView) findViewById(R.id.tv_reward_third_count);
        mTvFourthCount = (TextView) findViewById(R.id.tv_reward_fourth_count);
        mTvFifthCount = (TextView) findViewById(R.id.tv_reward_fifth_count);
        mTvFirstDesc = (TextView) findViewById(R.id.tv_reward_first_desc);
        mIvFirstType = (ImageView) findViewById(R.id.iv_reward_first_type);
        mIvSecondType = (ImageView) findViewById(R.id.iv_reward_second_type);
        mIvThirdType = (ImageView) findViewById(R.id.iv_reward_third_type);
        mIvFourthType = (ImageView) findViewById(R.id.iv_reward_fourth_type);
        mIvFifthType = (ImageView) findViewById(R.id.iv_reward_fifth_type);
    }

    @Override
    protected void initData() {
        // Each case fills all five places. For example, type 2 gives 1314 diamonds to first place
        // down to 233 to fifth, all with the diamond icon. Type 0 gives diamonds only to first
        // place and bonus cards to the other four.
        switch (mRankType) {
            case 0://排位榜
                mTvFirstCount.setText("300个");
                mIvFirstType.setImageResource(R.drawable.ic_diamond);
                mTvSecondCount.setText("20张");
                mIvSecondType.setImageResource(R.drawable.ic_daily_bonus_card);
                mTvThirdCount.setText("15张");
                mIvThirdType.setImageResource(R.drawable.ic_daily_bonus_card);
                mTvFourthCount.setText("10张");
                mIvFourthType.setImageResource(R.drawable.ic_daily_bonus_card);
                mTvFifthCount.setText("5张");
                mIvFifthType.setImageResource(R.drawable.ic_daily_bonus_card);
                break;
            case 1://人气榜
                mTvFirstCount.setText("666个");
                mIvFirstType.setImageResource(R.drawable.ic_diamond);
                // The description line is made visible only for types 1 and 2, so for type 0 it
                // keeps whatever visibility the layout gives it.
                mTvFirstDesc.setVisibility(View.VISIBLE);
                mTvFirstDesc.setText("专属认证：人气王（7天）");
                mTvSecondCount.setText("520个");
                mIvSecondType.setImageResource(R.drawable.ic_diamond);
                mTvThirdCount.setText("388个");
                mIvThirdType.setImageResource(R.drawable.ic_diamond);
                mTvFourthCount.setText("188个");
                mIvFourthType.setImageResource(R.drawable.ic_diamond);
                mTvFifthCount.setText("10张");
                mIvFifthType.setImageResource(R.drawable.ic_daily_bonus_card);
                break;
            case 2://土豪榜
                mTvFirstCount.setText("1314个");
                mIvFirstType.setImageResource(R.drawable.ic_diamond);
                mTvFirstDesc.setVisibility(View.VISIBLE);
                mTvFirstDesc.setText("专属认证：认证土豪（7天）");
                mTvSecondCount.setText("1000个");
                mIvSecondType.setImageResource(R.drawable.ic_diamond);
                mTvThirdCount.setText("666个");
                mIvThirdType.setImageResource(R.drawable.ic_diamond);
                mTvFourthCount.setText("488个");
                mIvFourthType.setImageResource(R.drawable.ic_diamond);
                mTvFifthCount.setText("233个");
                mIvFifthType.setImageResource(R.drawable.ic_diamond);
                break;
            default:
                // A type outside 0 to 2 has no reward table, so the dialog is closed rather than
                // left with unfilled rows.
                dismiss();
                break;
        }
    }

    @Override
    public String getMessage() {
        // Any unknown type falls back to the same title as type 0, although initData dismisses
        // such a dialog.
        return mRankType == 0 ? "排位榜周榜奖励" :
                mRankType == 1 ? "人气榜周榜奖励" :
                        mRankType == 2 ? "土豪榜周榜奖励" : "排位榜周榜奖励";
    }

}
