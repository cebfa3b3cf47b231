/*
 * Builds the in-game settings panel: share, rating, user protocol, update check, feedback, logout,
 * and on/off switches for background music, sound effects, voice tips, save-traffic mode and
 * invite notifications. initView binds the views, copies each stored switch into the selected
 * state of its icon, and labels it. It then routes every tap through one shared listener that
 * dispatches on view id. Each toggle handler flips the icon, writes the new value back to
 * MusicSettings or AccountManager, and relabels it. initData fills the logout text and the version
 * line, and a long press on that line opens network diagnosis.
 */
package qsbk.app.werewolf.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import qsbk.app.core.model.Share;
import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseDialog2;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.common.NetworkDiagnosisActivity;
import qsbk.app.werewolf.ui.share.ShareActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.MusicSettings;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * A settings dialog hosted by a Fragment; mFragment supplies the Activity and Context that every
 * navigation action below needs.
 */
public class SettingDialog extends BaseDialog2 {


    private TextView mShareBt;
    private TextView mGradeBt;
    private TextView mUpdateBt;
    private TextView mFeedbackBt;
    /**
     * Each switch is a TextView label paired with an ImageView icon, and the icon's selected flag
     * holds the switch's current value while the dialog is open.
     */
    private TextView mGameBgMusicSettingTip;
    private ImageView mGameBgMusicSetting;
    private TextView mGameEffectMusicSettingTip;
    private ImageView mGameEffectMusicSetting;
    private TextView mGameTipMusicSettingTip;
    private ImageView mGameTipMusicSetting;

    private TextView mInviteSettingTip;
    private ImageView mInviteSetting;


    private TextView mLoginOrLogoutBt;

    private TextView mGameLessFlowSettingTip;
    private ImageView mGameLessFlowSetting;
    private TextView mVersionTip;
    private TextView mProtocolBt;

    public SettingDialog(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_setting_new;
    }

    @Override
    protected void initView() {
        super.initView();
        mShareBt = (TextView) findViewById(R.id.share);
        mGradeBt = (TextView) findViewById(R.id.grade);
        mProtocolBt = (TextView) findViewById(R.id.protocol);
        mUpdateBt = (TextView) findViewById(R.id.check_upgrade);
        mFeedbackBt = (TextView) findViewById(R.id.feedback);
        mGameBgMusicSettingTip = (TextView) findViewById(R.id.game_music_bg_setting_tip);
        mGameBgMusicSetting = (ImageView) findViewById(R.id.game_music_bg_setting);
        mGameEffectMusicSettingTip = (TextView) findViewById(R.id.game_music_effect_setting_tip);
        mGameEffectMusicSetting = (ImageView) findViewById(R.id.game_music_effect_setting);
        mGameTipMusicSettingTip = (TextView) findViewById(R.id.game_music_tip_setting_tip);
        mGameTipMusicSetting = (ImageView) findViewById(R.id.game_music_tip_setting);
        mGameLessFlowSettingTip = (TextView) findViewById(R.id.game_less_flow_setting_tip);
        mGameLessFlowSetting = (ImageView) findViewById(R.id.game_less_flow_setting);
        mInviteSettingTip = (TextView) findViewById(R.id.invite_setting_tip);
        mInviteSetting = (ImageView) findViewById(R.id.invite_setting);
        mLoginOrLogoutBt = (TextView) findViewById(R.id.login_or_logout);
        mVersionTip = (TextView) findViewById(R.id.version_tip);


        // The five switch labels share one cached typeface; the plain buttons keep whatever the
        // layout gives them.
        mGameBgMusicSettingTip.setTypeface(FontCache.getMFTongXinFont());
        mGameEffectMusicSettingTip.setTypeface(FontCache.getMFTongXinFont());
        mGameTipMusicSettingTip.setTypeface(FontCache.getMFTongXinFont());
        mGameLessFlowSettingTip.setTypeface(FontCache.getMFTongXinFont());
        mInviteSettingTip.setTypeface(FontCache.getMFTongXinFont());

        // Seed each icon from storage before the labels below are set, because those labels are
        // derived from isSelected(), not read from storage again.
        mGameBgMusicSetting.setSelected(MusicSettings.getSwitchGameMusicBg());
        mGameEffectMusicSetting.setSelected(MusicSettings.getSwitchGameMusicEffect());
        mGameTipMusicSetting.setSelected(MusicSettings.getSwitchGameMusicTips());
        mGameLessFlowSetting.setSelected(AccountManager.getInstance().isSaveTrafficModeEnabled());
        mInviteSetting.setSelected(MusicSettings.getSwitchInvite());


        mGameBgMusicSettingTip.setText(mGameBgMusicSetting.isSelected() ? "音乐：开" : "音乐：关");
        mGameEffectMusicSettingTip.setText(mGameEffectMusicSetting.isSelected() ? "音效：开" : "音效：关");
        mGameTipMusicSettingTip.setText(mGameTipMusicSetting.isSelected() ? "配音：开" : "配音：关");
        // Save-traffic mode on means video is off
        mGameLessFlowSettingTip.setText(mGameLessFlowSetting.isSelected() ? "视频：关" : "视频：开");
        mInviteSettingTip.setText(mInviteSetting.isSelected()?"邀请通知：开":"邀请通知：关");

        // Every button and switch shares mListener, so a new control needs both a registration
        // here and a case in its switch on view id.
        mUpdateBt.setOnClickListener(mListener);
        mShareBt.setOnClickListener(mListener);
        mGradeBt.setOnClickListener(mListener);
        mProtocolBt.setOnClickListener(mListener);
        mFeedbackBt.setOnClickListener(mListener);
        mGameBgMusicSetting.setOnClickListener(mListener);
        mGameEffectMusicSetting.setOnClickListener(mListener);
        mGameTipMusicSetting.setOnClickListener(mListener);
        mGameLessFlowSetting.setOnClickListener(mListener);
        mInviteSetting.setOnClickListener(mListener);
        mLoginOrLogoutBt.setOnClickListener(mListener);

        mVersionTip.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                doNetworkDiagnosis();
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();

        // The button always shows the logout text; logOut does nothing when no account is logged
        // in.
        mLoginOrLogoutBt.setText(AppHelper.getString(R.string.login_logout));

        mVersionTip.setText(getVersionTip());
    }

    @Override
    public String getMessage() {
        return "设置";
    }

    /**
     * SoundClickListener subclass: the click arrives in onClicked, and an id with no case falls to
     * default and is ignored.
     */
    private View.OnClickListener mListener = new SoundClickListener() {

        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.share:
                    doShare();
                    break;
                case R.id.grade:
                    doGrade();
                    break;
                case R.id.protocol:
                    showProtocol();
                    break;
                case R.id.check_upgrade:
                    AppHelper.checkSelfUpdate(mFragment.getActivity(), false);
                    break;
                case R.id.feedback:
                    doFeedback();
                    break;
                case R.id.game_music_bg_setting:
                    doGameBgMusicChoice();
                    break;
                case R.id.game_music_effect_setting:
                    doGameEffectMusicChoice();
                    break;
                case R.id.game_music_tip_setting:
                    doGameTipMusicChoice();
                    break;
                case R.id.game_less_flow_setting:
                    doGameLessFlowChoice();
                    break;
                case R.id.invite_setting:
                    doInviteChoice();
                    break;
                case R.id.login_or_logout:
                    logOut();
                    break;
                default:
                    break;
            }
        }
    };

    private void doFeedback() {
        FeedbackDialog feedbackDialog = new FeedbackDialog(mFragment);
        if (feedbackDialog.getWindow() != null) {
            feedbackDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        feedbackDialog.show();
    }

    /**
     * Flips the icon first, then persists the new value, so storage always matches what the icon
     * shows.
     */
    private void doGameBgMusicChoice() {
        mGameBgMusicSetting.setSelected(!mGameBgMusicSetting.isSelected());
        MusicSettings.setSwitchGameMusicBg(mGameBgMusicSetting.isSelected());
        mGameBgMusicSettingTip.setText(mGameBgMusicSetting.isSelected() ? "音乐：开" : "音乐：关");
        // The broadcast carries no extras, so any receiver has to read the new state back from
        // MusicSettings. Turning music off also stops the default track right here, while turning
        // it on starts nothing in this method.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(new Intent("bg_music_switch"));
        if (!mGameBgMusicSetting.isSelected()) {
            WerewolfMusicManager.getInstance().stopDefaultBgMusic();
        }
    }

    /**
     * Only persists and relabels; no sound that is already playing is stopped.
     */
    private void doGameEffectMusicChoice() {
        mGameEffectMusicSetting.setSelected(!mGameEffectMusicSetting.isSelected());
        MusicSettings.setSwitchGameMusicEffect(mGameEffectMusicSetting.isSelected());
        mGameEffectMusicSettingTip.setText(mGameEffectMusicSetting.isSelected() ? "音效：开" : "音效：关");
    }

    private void doGameTipMusicChoice() {
        mGameTipMusicSetting.setSelected(!mGameTipMusicSetting.isSelected());
        MusicSettings.setSwitchGameMusicTips(mGameTipMusicSetting.isSelected());
        mGameTipMusicSettingTip.setText(mGameTipMusicSetting.isSelected() ? "配音：开" : "配音：关");
        // Switching voice tips off also cuts whatever foreground audio is playing now, not just
        // future tips.
        if (!mGameTipMusicSetting.isSelected()) {
            WerewolfMusicManager.getInstance().stopForegroundMusic();
        }
    }

    /**
     * Unlike the other switches, this one is stored through AccountManager's enable or disable
     * calls rather than a MusicSettings setter.
     */
    private void doGameLessFlowChoice() {
        mGameLessFlowSetting.setSelected(!mGameLessFlowSetting.isSelected());
        if (mGameLessFlowSetting.isSelected()) {
            AccountManager.getInstance().enableSaveTrafficMode();
        } else {
            AccountManager.getInstance().disableSaveTrafficMode();
        }
        mGameLessFlowSettingTip.setText(mGameLessFlowSetting.isSelected() ? "视频：关" : "视频：开");
    }


    /**
     * Stores the invite-notification flag in MusicSettings, next to the audio switches.
     */
    private void doInviteChoice() {
        mInviteSetting.setSelected(!mInviteSetting.isSelected());
        MusicSettings.setSwitchInvite(mInviteSetting.isSelected());
        mInviteSettingTip.setText(mInviteSetting.isSelected()?"邀请通知：开":"邀请通知：关");
    }

    /**
     * Builds the share payload from the cached "game_share_config" JSON. A missing or empty cache
     * entry, or JSON that parses to null, falls back to a built-in url, title and caption.
     */
    private void doShare() {
        Share share = null;
        String json = AppController.getInstance().getACache().getAsString("game_share_config");
        if(!TextUtils.isEmpty(json)){
            share = JsonUtils.fromJson(json,new TypeToken<Share>(){});
        }
        if(share==null){
            share = new Share();
            share.url = "http://a.app.qq.com/o/simple.jsp?pkgname=qsbk.app.werewolf";
            share.title = AppHelper.formatAppName("来吧屠狼勇士！%s！");
            share.caption = "宇宙第一款视频美颜狼人杀，来和我一起互飚演技~！";
        }
        // Runs for both cached and default payloads, so a cached config without an image still
        // gets the fallback image.
        if(TextUtils.isEmpty(share.imageUrl)){
            share.imageUrl = "https://banner.app.example/ZMQSG2VWPDGWJEP0.png";
        }
        ShareActivity.launch(mFragment.getActivity(), share);
    }

    /**
     * Opens the diagnosis screen with the probe target passed in the "url" extra.
     */
    private void doNetworkDiagnosis() {
        Intent intent = new Intent(mFragment.getActivity(), NetworkDiagnosisActivity.class);
        intent.putExtra("url", "http://live.app.example");
        mFragment.startActivity(intent);
    }

    private void showProtocol() {
        new UserProtocolDialog(mFragment.getContext(), true).show();
    }

    private void logOut() {
        // Does nothing when no account is logged in, and the dialog stays open.
        if (AccountManager.getInstance().isLogin()) {
            // The account is cleared when the server has answered: the request signs with its token.
            wrapRequest(ApiManager.getInstance().getAccountLoader().postLogout()).subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject response) {

                }

                @Override
                protected void onFinished() {
                    AccountManager.getInstance().logout();
                    ToastUtils.show(R.string.login_logout_success);
                    dismiss();
                }
            });
        }
    }

    /**
     * Opens the store page for this package through the market: scheme. If no app handles that
     * URI, startActivity throws ActivityNotFoundException, and the user gets a thank-you toast
     * instead of a crash.
     */
    private void doGrade() {
        try {
            Uri uri = Uri.parse("market://details?id=" + mFragment.getActivity().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mFragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show("感谢您的支持, 我们会更加努力.");
        }
    }

    /**
     * Format is "<name> V<version>_<channel> (Build <code>[_<test>])". For example, name X,
     * version 1.2, channel c, code 10 and test_mode "3" give "X V1.2_c (Build 10_dev2)"; an empty
     * test_mode drops the suffix.
     */
    private String getVersionTip() {
        String testMode = PreferenceUtils.instance().getString("test_mode", "");
        StringBuilder builder = new StringBuilder();
        builder.append(AppHelper.getString(R.string.app_name)).append(' ').append('V').append(AppVersion.getAppVersion()).append('_').append(AppVersion.getChannel())
                .append(' ').append('(').append("Build").append(' ').append(AppVersion.getAPPVersionCode());
        if (!TextUtils.isEmpty(testMode)) {
            builder.append('_').append(getTestName(testMode));
        }
        builder.append(')');
        return builder.toString();
    }

    /**
     * Maps the stored test_mode code to a label: "2" is test, "3" is dev2, "4" is dev1. Any other
     * non-empty code gives "", so the version line ends in "_)".
     */
    private String getTestName(String testMode){
        String name = "";
        if (TextUtils.equals(testMode, "2")) {
            name = "test";
        } else if (TextUtils.equals(testMode, "3")) {
            name = "dev2";
        } else if (TextUtils.equals(testMode, "4")) {
            name = "dev1";
        }
        return  name;
    }

}
