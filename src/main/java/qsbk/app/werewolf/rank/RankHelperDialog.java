/*
 * Shows a dialog whose text view, found in initView, is filled in initData with fixed rules for
 * the ranking boards, under the title from getMessage.
 */
package qsbk.app.werewolf.rank;

import android.content.Context;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseDialog;

public class RankHelperDialog extends BaseDialog {
    private TextView mTvDesc;

    public RankHelperDialog(Context mContext) {
        super(mContext);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_rank_helper;
    }

    @Override
    protected void initView() {
        super.initView();
        mTvDesc = (TextView) findViewById(R.id.tv_rank_helper_desc);
    }

    @Override
    protected void initData() {
        // Four numbered rules joined by newline characters, so each shows on its own line.
        mTvDesc.setText("1.排位榜依据排位赛所获得的奖杯数排名；人气榜依据收到的礼券排名；土豪榜依据玩家充值的钻石数排名；等级榜依据玩家经验值排名\n" +
                "2.周榜和总榜数据每1分钟更新一次\n" +
                "3.每周一凌晨0点清空周榜数据，并自动发放周榜奖励\n" +
                "4.若发现违规刷榜等行为，严重者直接封号处理");
    }

    @Override
    public String getMessage() {
        return "榜单说明";
    }
}
