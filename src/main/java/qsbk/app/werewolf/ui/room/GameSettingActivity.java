/*
 * Shows a settings screen with five toggles: background music, sound effects, voice prompts,
 * traffic saving and animated effects. Each toggle is an ImageView whose selected state is the
 * on/off value. initView reads the current values from MusicSettings and AccountManager and labels
 * each toggle. One shared click listener sends each tap to a do…Choice method. That method flips
 * the view, stores the new value, relabels it, and in some cases stops playing audio or posts an
 * EventBus map.
 */
package qsbk.app.werewolf.ui.room;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.MusicSettings;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 游戏设置
 */

public class GameSettingActivity extends ScreenShotListenActivity
{

	/**
	 * Opens the settings screen from any Context, and AppHelper.noOverridePendingTransition is
	 * called right after startActivity so the switch uses its own transition handling.
	 */
	public static void launch(Context context)
	{
		context.startActivity(new Intent(context, GameSettingActivity.class));
		AppHelper.noOverridePendingTransition(context);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_game_setting;
	}

	/**
	 * Each setting has an icon (its selected state is the stored on/off value) and a tip TextView
	 * whose text is rebuilt whenever that state changes.
	 */
	private ImageView mGameBgMusicSetting;
	private TextView mGameBgMusicSettingTip;
	private ImageView mGameEffectMusicSetting;
	private TextView mGameEffectMusicSettingTip;
	private ImageView mGameTipMusicSetting;
	private TextView mGameTipMusicSettingTip;
	private ImageView mGameLessFlowSetting;
	private TextView mGameLessFlowSettingTip;

	private ImageView mSnowEffectSwitch;
	private TextView mSnowEffectSwitchTip;

	@Override
	protected void initView()
	{
		mGameBgMusicSettingTip = (TextView) findViewById(R.id.game_music_bg_setting_tip);
		mGameBgMusicSetting = (ImageView) findViewById(R.id.game_music_bg_setting);
		mGameEffectMusicSettingTip = (TextView) findViewById(R.id.game_music_effect_setting_tip);
		mGameEffectMusicSetting = (ImageView) findViewById(R.id.game_music_effect_setting);
		mGameTipMusicSettingTip = (TextView) findViewById(R.id.game_music_tip_setting_tip);
		mGameTipMusicSetting = (ImageView) findViewById(R.id.game_music_tip_setting);
		mGameLessFlowSettingTip = (TextView) findViewById(R.id.game_less_flow_setting_tip);
		mGameLessFlowSetting = (ImageView) findViewById(R.id.game_less_flow_setting);
		mSnowEffectSwitchTip = (TextView) findViewById(R.id.snow_effect_switch_tip);
		mSnowEffectSwitch = (ImageView) findViewById(R.id.snow_effect_switch);

		mGameBgMusicSettingTip.setTypeface(FontCache.getMFTongXinFont());
		mGameEffectMusicSettingTip.setTypeface(FontCache.getMFTongXinFont());
		mGameTipMusicSettingTip.setTypeface(FontCache.getMFTongXinFont());
		mGameLessFlowSettingTip.setTypeface(FontCache.getMFTongXinFont());
		mSnowEffectSwitchTip.setTypeface(FontCache.getMFTongXinFont());

		mGameBgMusicSetting.setOnClickListener(mListener);
		mGameEffectMusicSetting.setOnClickListener(mListener);
		mGameTipMusicSetting.setOnClickListener(mListener);
		mGameLessFlowSetting.setOnClickListener(mListener);
		mSnowEffectSwitch.setOnClickListener(mListener);

		// The stored settings are loaded into the selected state first, because the labels below
		// are computed from isSelected().
		mGameBgMusicSetting.setSelected(MusicSettings.getSwitchGameMusicBg());
		mGameEffectMusicSetting.setSelected(MusicSettings.getSwitchGameMusicEffect());
		mGameTipMusicSetting.setSelected(MusicSettings.getSwitchGameMusicTips());
		mGameLessFlowSetting.setSelected(AccountManager.getInstance().isSaveTrafficModeEnabled());
		mSnowEffectSwitch.setSelected(MusicSettings.getSwitchSnow());

		mGameBgMusicSettingTip.setText(mGameBgMusicSetting.isSelected() ? "音乐：开" : "音乐：关");
		mGameEffectMusicSettingTip.setText(mGameEffectMusicSetting.isSelected() ? "音效：开" : "音效：关");
		mGameTipMusicSettingTip.setText(mGameTipMusicSetting.isSelected() ? "配音：开" : "配音：关");
		// This label is the inverse of the flag: when traffic-saving mode is on (selected), the
		// text says video is off.
		mGameLessFlowSettingTip.setText(mGameLessFlowSetting.isSelected() ? "视频：关" : "视频：开");
		mSnowEffectSwitchTip.setText(mSnowEffectSwitch.isSelected() ? "动画特效：开" : "动画特效：关");

		findViewById(R.id.iv_close).setOnClickListener(mListener);
	}

	@Override
	protected void initData()
	{

	}

	/**
	 * The close button and all five toggles use this one SoundClickListener, which calls
	 * onClicked; ids not handled here are ignored.
	 */
	private View.OnClickListener mListener = new SoundClickListener()
	{

		@Override
		public void onClicked(View v)
		{
			switch (v.getId()) {
				case R.id.iv_close:
					finish();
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
				case R.id.snow_effect_switch:
					doSnowChoice();//动画特效开关
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Flips the state, stores it, then relabels. Turning music off stops the default background
	 * music right away. Turning it on starts nothing here.
	 */
	private void doGameBgMusicChoice()
	{
		mGameBgMusicSetting.setSelected(!mGameBgMusicSetting.isSelected());
		MusicSettings.setSwitchGameMusicBg(mGameBgMusicSetting.isSelected());
		mGameBgMusicSettingTip.setText(mGameBgMusicSetting.isSelected() ? "音乐：开" : "音乐：关");
		if (!mGameBgMusicSetting.isSelected()) {
			WerewolfMusicManager.getInstance().stopDefaultBgMusic();
		}
	}

	/**
	 * Only stores the flag and updates the label; no audio is stopped when effects are switched
	 * off.
	 */
	private void doGameEffectMusicChoice()
	{
		mGameEffectMusicSetting.setSelected(!mGameEffectMusicSetting.isSelected());
		MusicSettings.setSwitchGameMusicEffect(mGameEffectMusicSetting.isSelected());
		mGameEffectMusicSettingTip.setText(mGameEffectMusicSetting.isSelected() ? "音效：开" : "音效：关");
	}

	/**
	 * When voice prompts are turned off, any foreground audio that is playing is stopped at once
	 * so a prompt does not finish playing.
	 */
	private void doGameTipMusicChoice()
	{
		mGameTipMusicSetting.setSelected(!mGameTipMusicSetting.isSelected());
		MusicSettings.setSwitchGameMusicTips(mGameTipMusicSetting.isSelected());
		mGameTipMusicSettingTip.setText(mGameTipMusicSetting.isSelected() ? "配音：开" : "配音：关");
		if (!mGameTipMusicSetting.isSelected()) {
			WerewolfMusicManager.getInstance().stopForegroundMusic();
		}
	}

	/**
	 * The selected state maps to AccountManager's traffic-saving mode instead of a MusicSettings
	 * flag, and the label is inverted the same way as in initView.
	 */
	private void doGameLessFlowChoice()
	{
		mGameLessFlowSetting.setSelected(!mGameLessFlowSetting.isSelected());
		if (mGameLessFlowSetting.isSelected()) {
			AccountManager.getInstance().enableSaveTrafficMode();
		} else {
			AccountManager.getInstance().disableSaveTrafficMode();
		}
		mGameLessFlowSettingTip.setText(mGameLessFlowSetting.isSelected() ? "视频：关" : "视频：开");
	}

	/**
	 * After storing the flag, posts a map with type -1003 and the new boolean under "switch" on
	 * the default EventBus, so subscribers can react without a direct reference to this screen.
	 */
	private void doSnowChoice()
	{
		mSnowEffectSwitch.setSelected(!mSnowEffectSwitch.isSelected());
		MusicSettings.setSwitchSnow(mSnowEffectSwitch.isSelected());
		mSnowEffectSwitchTip.setText(mSnowEffectSwitch.isSelected() ? "动画特效：开" : "动画特效：关");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", -1003);
		map.put("switch", mSnowEffectSwitch.isSelected());
		EventBus.getDefault()
				.post(map);
	}
}
