/*
 * Popup that announces a number of extra-time cards received and the most that can be accumulated,
 * both read from int extras. initData fills the two texts and plays an entrance animation on the
 * container. 400 ms later it starts a rotation on the turntable, but only if the activity is still
 * resumed. Confirm stores "more_time_received" = true in preferences and closes the popup.
 * onDestroy clears both animations.
 */
package qsbk.app.werewolf.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.widget.SoundClickListener;

public class MoreTimeActivity extends ScreenShotListenActivity {

    private static final String ADD_OTC = "add_otc";
    private static final String MAX_OTC = "max_otc";
    private TextView mGiftNumber;
    private TextView mGiftMaxNumber;
    private TextView mConfirm;
    private View mContainer;
    private View mTurntable;
    private int mAdd, mMax;

    /**
     * The default window transition is suppressed only when context is an Activity.
     */
    public static void launch(Context context, int num, int maxNum) {
        Intent intent = new Intent(context, MoreTimeActivity.class);
        intent.putExtra(ADD_OTC, num);
        intent.putExtra(MAX_OTC, maxNum);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_more_time_gift;
    }

    @Override
    protected void initView() {
        mContainer = findViewById(R.id.container);
        mTurntable = findViewById(R.id.turntable);
        mGiftNumber = (TextView) findViewById(R.id.award_number);
        mGiftMaxNumber = (TextView) findViewById(R.id.max_number);
        mConfirm = (TextView) findViewById(R.id.confirm);
        ((TextView) findViewById(R.id.title)).setTypeface(FontCache.getMFTongXinFont());
        mConfirm.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                PreferenceUtils.instance().putBoolean("more_time_received", true);
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        mAdd = getIntent().getIntExtra(ADD_OTC, 0);
        // Missing extras default to 0 cards added and a cap of 3.
        mMax = getIntent().getIntExtra(MAX_OTC, 3);
        mGiftNumber.setText("恭喜您获得 " + mAdd + " 张加时卡");
        mGiftMaxNumber.setText("此奖励最多累积 " + mMax + " 张");
        mContainer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.gift_anim));
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // isOnResume is an inherited flag. It skips the rotation if the activity left the
                // foreground within the 400 ms.
                if (isOnResume) {
                    mTurntable.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.gift_anim_rotate));
                }
            }
        }, 400);
    }


    @Override
    protected void onDestroy() {
        // Stops both view animations before the activity is torn down.
        mContainer.clearAnimation();
        mTurntable.clearAnimation();
        super.onDestroy();
    }
}
