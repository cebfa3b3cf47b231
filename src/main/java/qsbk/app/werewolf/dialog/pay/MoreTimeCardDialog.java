/*
 * Shows the monthly extra-time card: either a purchase offer when the user has no card, or the
 * running card with its remaining time and a renew offer. initData draws the state passed in, then
 * asks the server for the card config. Each answer stores the expiry in AccountManager, recomputes
 * the state, redraws the dialog and broadcasts "refresh_month_card". The data also refreshes two
 * seconds after each time the window gains focus. The clock animation runs only while the card is
 * active and the window has focus.
 */
package qsbk.app.werewolf.dialog.pay;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseDialog;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.pay.PayNoUIActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.widget.ClockView;
import qsbk.app.werewolf.widget.SoundClickListener;

public class MoreTimeCardDialog extends BaseDialog {
    private View mEffectLayout;
    private ClockView mClockView;
    private ImageView mMoreTimeCard;
    private FrameAnimationView mMoreTimeCardEffect;
    private TextView mMoreTimeTip1;
    private TextView mMoreTimeTip2;
    private View mBuyBtn;
    private TextView mBuyTip;
    private TextView mBuyPrice;
    private int mState;//0.未购买过,1.买过并且会员还有效

    public MoreTimeCardDialog(@NonNull Context context, int state) {
        super(context);
        mState = state;
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_more_time_card;
    }

    @Override
    public String getMessage() {
        return "加时月卡";
    }

    @Override
    protected void initView() {
        super.initView();
        mEffectLayout = findViewById(R.id.more_time_effect_layout);
        mClockView = (ClockView)findViewById(R.id.clock_view);
        mMoreTimeCard = (ImageView)findViewById(R.id.more_time_card);
        mMoreTimeCardEffect = (FrameAnimationView)findViewById(R.id.more_time_card_effect);
        mMoreTimeTip1 = (TextView)findViewById(R.id.more_time_tip_1);
        mMoreTimeTip2 = (TextView)findViewById(R.id.more_time_tip_2);
        mBuyBtn = findViewById(R.id.buy_btn);
        mBuyTip = (TextView)findViewById(R.id.buy_tip);
        mBuyPrice = (TextView)findViewById(R.id.buy_price);
        mBuyBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                // A selected button ignores taps; in both states a tap opens PayNoUIActivity with
                // the price from the last server answer.
                if(!view.isSelected()){
                    if(mState == 0){
                        PayNoUIActivity.launch(getContext(),price);
                    }else{
                        //续费
                        PayNoUIActivity.launch(getContext(),price);
                    }
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // Draws right away with msg still null and price 0, then fills in the real text when
        // refreshFromServer succeeds.
        initState();
        refreshFromServer();
    }

    @Override
    protected boolean showEnterAnim() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // Each focus gain queues one more request, so rapid focus changes can send several.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshFromServer();
                }
            },2000);
        }
        // In state 0 the method stops here, so the clock is neither started nor stopped.
        if(mState == 0) return;
        if(hasFocus){
            mClockView.startTimeAnim();
        }else{
            mClockView.stopTimeAnim();
        }
    }

    private void refreshFromServer(){
        wrapRequest(ApiManager.getInstance().getConfigLoader().getMonthCardConfig()).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject response) {
                msg = response.optString("help_msg");
                price = response.optInt("month_card_price");
                long expire = response.optLong("mon_card_expire");
                AccountManager.getInstance().setMonthCardExpire(expire);
                int oldState = mState;
                // Any nonzero expiry counts as an active card; zero returns the dialog to the buy
                // state.
                mState = expire != 0 ? 1 : 0;
                initState();
                // Starts the clock when the card has just become active while focused, because
                // onWindowFocusChanged returned early while the state was still 0.
                if(oldState == 0 && mState != 0 && mClockView.hasWindowFocus()){
                    mClockView.startTimeAnim();
                }
                // The buy button is made visible only after a config answer has arrived.
                mBuyBtn.setVisibility(View.VISIBLE);
                Intent intent = new Intent("refresh_month_card");
                // Sent through LocalBroadcastManager on the app context, so only receivers inside
                // this app get it.
                LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(intent);
            }
        });
    }

    private void initState(){
        if(mState == 0){
            mEffectLayout.setVisibility(View.INVISIBLE);
            mMoreTimeCard.setVisibility(View.VISIBLE);
            mMoreTimeCardEffect.setVisibility(View.GONE);
            mMoreTimeCard.setImageResource(R.drawable.ic_more_time_card_large);
            mMoreTimeTip1.setText("购买后");
            mMoreTimeTip2.setText(msg);
            mBuyTip.setText("购买");
            mBuyPrice.setText(price+"元");
        }else{
            mEffectLayout.setVisibility(View.VISIBLE);
            mMoreTimeCardEffect.setVisibility(View.VISIBLE);
            // Checking isPlaying keeps repeated refreshes from restarting the frame animation at
            // its first frame.
            if(!mMoreTimeCardEffect.isPlaying()) {
                mMoreTimeCardEffect.loopDelay(200);
                mMoreTimeCardEffect.setFramesInAssets("card_anim");
                mMoreTimeCardEffect.play();
            }
            mMoreTimeCard.setVisibility(View.GONE);
            mMoreTimeTip1.setText(msg);
            mMoreTimeTip2.setText(getDateStr());
            mBuyTip.setText("续费");
            mBuyPrice.setText(price+"元");
        }
    }

    private String getDateStr(){
        // Treats mon_card_expire as seconds left and shows the two largest units; 90061 gives
        // "(剩余时间1天1小时)", and exactly 86400 falls to the hour branch as 24 hours 0 minutes.
        StringBuilder res = new StringBuilder();
        res.append("(剩余时间");
        WUser user = AccountManager.getInstance().getUser();
        // With no user, only the opening text is returned, without a closing parenthesis.
        if(user != null){
            long expire = user.mon_card_expire;
            if(expire > 24*60*60){
                res.append(expire/(24*60*60)).append("天");
                res.append((expire%(24*60*60))/3600).append("小时");
            }else if(expire > 60*60){
                res.append(expire/(60*60)).append("小时");
                res.append((expire%(60*60))/60).append("分钟");
            }else if(expire > 60){
                res.append(expire/60).append("分钟");
                res.append(expire%60).append("秒");
            }else{
                res.append(expire).append("秒");
            }
            res.append(")");
        }
        return res.toString();
    }

    /**
     * Both are set only by refreshFromServer and are read by initState and the buy button.
     */
    private String msg;
    private int price;
}
