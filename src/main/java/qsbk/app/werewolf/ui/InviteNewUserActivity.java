/*
 * Shows the invite-reward screen. It fetches the user's invite code and two reward counters from
 * the account API and renders them, and it lets the user claim either reward, share their own code
 * or enter a friend's code. Server replies that carry counters go through refreshUI, which
 * rewrites the labels and the selected state of both claim buttons. The shared click listener
 * reads that selected state to choose between posting a claim and showing a hint. mInviteCode,
 * mInviteCount and mPlayerCount are filled by refreshUI and read by the listener and by doShare,
 * so they stay zero until the first reply arrives.
 */
package qsbk.app.werewolf.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.Share;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.ui.share.ShareActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * Description:邀请新用户
 */
public class InviteNewUserActivity extends ScreenShotListenActivity {
    /**
     * Read from the from_web extra in initData. When true, finish() starts MainActivity before
     * closing.
     */
    private boolean fromWeb = false;
    private TextView mAwardText1;
    private TextView mAwardBtn1;
    private TextView mAwardText2;
    private TextView mAwardBtn2;
    private TextView mInviteCodeMe;
    private TextView mInviteCodeShare;
    private View mInviteCodeInputLayout;
    private EditText mInviteCodeOther;
    private TextView mInviteCodeSubmitBtn;
    /**
     * This user's own code, from the reply's code field. doShare puts it into the share caption.
     */
    private int mInviteCode;
    /**
     * Total from all_card_reward. The listener treats 100 or more as the reward having reached its
     * cap.
     */
    private int mInviteCount;
    /**
     * Total from all_play_reward. It gets the same 100 cap check as mInviteCount.
     */
    private int mPlayerCount;

    public static void launch(Context context) {
        launch(context, false);
    }

    /**
     * Stores the flag under from_web, which initData reads back. The one-argument overload passes
     * false.
     */
    public static void launch(Context context, boolean fromWeb) {
        Intent intent = new Intent(context, InviteNewUserActivity.class);
        intent.putExtra("from_web", fromWeb);
        context.startActivity(intent);
        AppHelper.noOverridePendingTransition(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pans the window instead of resizing it when the soft keyboard opens over the invite-code
        // input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_new_user;
    }

    @Override
    protected void initView() {
        setTitle("有奖邀请");

        final ImageView ivBack = (ImageView) findViewById(R.id.iv_close);
        ivBack.setImageResource(R.drawable.btn_close);
        ivBack.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                finish();
            }
        });

        mAwardText1 = $(R.id.award_text_1);
        mAwardBtn1 = $(R.id.award_btn_1);
        mAwardText2 = $(R.id.award_text_2);
        mAwardBtn2 = $(R.id.award_btn_2);

        mInviteCodeMe = $(R.id.invite_code_me);
        mInviteCodeShare = $(R.id.invite_code_share);
        mInviteCodeInputLayout = $(R.id.input_code_layout);
        mInviteCodeOther = $(R.id.invite_code_other);
        mInviteCodeSubmitBtn = $(R.id.invite_code_submit);

        mInviteCodeMe.setTypeface(FontCache.getBloggerSanMediumFont());
        mAwardBtn1.setOnClickListener(mListener);
        mAwardBtn2.setOnClickListener(mListener);
        mInviteCodeShare.setOnClickListener(mListener);
        mInviteCodeSubmitBtn.setOnClickListener(mListener);

        // Both buttons start selected, which the listener reads as nothing to claim. Taps before
        // the first reply therefore show a hint instead of posting a claim.
        mAwardBtn1.setSelected(true);
        mAwardBtn2.setSelected(true);
    }

    @Override
    protected void initData() {
        // The flag is read before the fetch starts, so finish() behaves correctly even if the user
        // closes the screen while the request is pending.
        fromWeb = getIntent().getBooleanExtra("from_web", false);
        requestAndRefreshUI();
    }

    @Override
    public void finish() {
        if (fromWeb) {
            MainActivity.launch(this);
        }
        super.finish();
    }

    private void requestAndRefreshUI() {
        // Only success is handled. On failure every field keeps its previous value: zero counters
        // and both buttons selected on a first load.
        wrapRequest(ApiManager.getInstance().getAccountLoader().getInviteCode())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        refreshUI(jsonObject);
                    }

                });
    }

    private void clickBtn1() {
        // Claims reward 1. The reply already carries the updated counters, so the UI refreshes
        // from it without a second fetch.
        wrapRequest(ApiManager.getInstance().getAccountLoader().postAward(1)).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                refreshUI(jsonObject);
                ToastUtils.show("已领取5张加时卡");
            }

        });
    }

    /**
     * Same flow as clickBtn1 for reward 2. The reply's counters update both rows.
     */
    private void clickBtn2() {
        wrapRequest(ApiManager.getInstance().getAccountLoader().postAward(2))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        refreshUI(jsonObject);
                        ToastUtils.show("已领取30个钻石");
                    }

                });
    }

    /**
     * A button is selected when the claimed count equals the total, meaning nothing is left to
     * claim. Example: all_card_reward 3 with used_card_reward 2 leaves button 1 unselected, so a
     * tap claims. At 3 and 3 it is selected, and a tap only shows a hint.
     */
    private void refreshUI(JSONObject jsonObject) {
        try {
            // getInt throws on a missing or non-numeric key, which ends the update here and leaves
            // the later views untouched. The keys read later use optInt and fall back to 0
            // instead.
            mInviteCount = jsonObject.getInt("all_card_reward");
            int currentCount1 = jsonObject.getInt("used_card_reward");
            mAwardText1.setText(String.format(AppHelper.getString(R.string.award_text_1), currentCount1));
            mAwardBtn1.setSelected(mInviteCount == currentCount1);

            mPlayerCount = jsonObject.optInt("all_play_reward");
            int currentCount2 = jsonObject.optInt("used_play_reward");
            mAwardText2.setText(String.format(AppHelper.getString(R.string.award_text_2), currentCount2));
            mAwardBtn2.setSelected(mPlayerCount == currentCount2);

            mInviteCode = jsonObject.optInt("code");
            mInviteCodeMe.setText(String.valueOf(mInviteCode));

            // An other_code of 0 means no friend's code has been recorded yet, so the input row
            // stays visible. Any non-zero value hides it.
            int otherCode = jsonObject.optInt("other_code");
            mInviteCodeInputLayout.setVisibility(otherCode == 0 ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the share payload from a JSON config held in the app cache. Without that cache entry
     * the tap does nothing.
     */
    private void doShare() {
        String configJson = AppController.getInstance().getACache().getAsString("game_invite_code_share_config");
        if (!TextUtils.isEmpty(configJson)) {
            Share share = JsonUtils.fromJson(configJson, new TypeToken<Share>() {
            });
            // A missing image falls back to a fixed banner image.
            if (TextUtils.isEmpty(share.imageUrl)) {
                share.imageUrl = "https://banner.app.example/ZMQSG2VWPDGWJEP0.png";
            }
            if (!TextUtils.isEmpty(share.caption)) {
                // $1 in the caption becomes this user's invite code. $1 in the URL becomes the
                // user id, and a package-name parameter is appended after it.
                share.caption = share.caption.replace("$1", String.valueOf(mInviteCode));
            }
            if (!TextUtils.isEmpty(share.url)) {
                share.url = share.url.replace("$1", String.valueOf(AccountManager.getInstance().getUserId()))
                        + "&pkgname=qsbk.app.werewolf";
            }

            ShareActivity.launch(getActivity(), share, "invite_code");
        }
    }

    /**
     * A single listener serves all four clickable views and dispatches on the view id.
     */
    private SoundClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.award_btn_1:
                    if (mAwardBtn1.isSelected()) {
                        // A selected button with fewer than 100 counted invites means more can
                        // still be earned. At 100 or more the cap message is shown instead.
                        if (mInviteCount < 100) {
                            ToastUtils.show("邀请好友输入您的邀请码后获得此奖励");
                        } else {
                            ToastUtils.show("此奖励已达上限");
                        }
                    } else {
                        clickBtn1();
                    }
                    break;
                case R.id.award_btn_2:
                    if (mAwardBtn2.isSelected()) {
                        if (mPlayerCount < 100) {
                            ToastUtils.show("和输入您邀请码的玩家一起组队游戏后获得此奖励");
                        } else {
                            ToastUtils.show("此奖励已达上限");
                        }
                    } else {
                        clickBtn2();
                    }
                    break;
                case R.id.invite_code_share:
                    doShare();
                    break;
                case R.id.invite_code_submit:
                    // Drops rapid repeat taps so the same code is not posted twice.
                    if (!JsonUtils.isFastDoubleClick()) {
                        submitInviteCode();
                    }
                    break;
            }
        }
    };

    private void submitInviteCode() {
        String code = mInviteCodeOther.getText().toString();
        // Empty and non-digit input are rejected locally with different toasts before any request
        // is sent.
        if (TextUtils.isEmpty(code)) {
            ToastUtils.show("请输入邀请码...");
        } else if (!TextUtils.isDigitsOnly(code)) {
            ToastUtils.show("请输入正确的邀请码...");
        } else {
            wrapRequest(ApiManager.getInstance().getAccountLoader().postInviteCode(code))
                    .subscribe(new ApiObserver() {
                        @Override
                        protected void onSuccess(JSONObject jsonObject) {
                            // Refetches instead of reading this reply, so refreshUI sees the new
                            // other_code and can hide the input row.
                            requestAndRefreshUI();
                            ToastUtils.show("您已成功接受好友邀请，5张加时卡已发送至您的账户");
                        }

                        @Override
                        protected void onFailed(int code, String msg) {
                            // Shows the server's message, or a generic wrong-code hint when that
                            // message is empty.
                            ToastUtils.show(TextUtils.isEmpty(msg) ? "请输入正确的邀请码..." : msg);
                        }
                    });
        }
    }

}
