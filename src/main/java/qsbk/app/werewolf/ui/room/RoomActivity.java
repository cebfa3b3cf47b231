/*
 * Hosts one werewolf game session, either a MatchFragment (still matching) or a RoomFragment
 * (seated in a room), in R.id.container. initData resets and reattaches the two socket clients and
 * connects to the room when a room id and player count are given. It also registers a local
 * receiver that shows group invites. The finish override disconnects the game socket and
 * unregisters that receiver, so every way of closing runs the same teardown. The activity also
 * handles the volume keys, memory trimming, and closing when login or camera/microphone permission
 * is lost.
 */
package qsbk.app.werewolf.ui.room;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.reflect.TypeToken;
import com.youme.voiceengine.api;
import com.youme.voiceengine.mgr.YouMeManager;

import java.util.ArrayList;

import qsbk.app.core.utils.AudioUtils;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.RefreshTimer;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.core.widget.VolumeControllerView;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.ImageRecoveryMessage;
import qsbk.app.werewolf.model.InviteContent;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.AnimationUpdater;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.GiftAnimationUpdater;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.NotificationHelper;
import qsbk.app.werewolf.utils.PermissionUtils;
import qsbk.app.werewolf.utils.RecoveryHelper;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import qsbk.app.werewolf.widget.InviteView;

public class RoomActivity extends ScreenShotListenActivity
{
	private static final String TAG = "room";
	/**
	 * Copied from the launch intent extras in initData; the ints default to 0 and the strings to
	 * null when absent.
	 */
	private int mRoomId;
	private int mPlayerCount;
	private String mArea;
	private String mAreaDesc;
	/**
	 * Starts as the "fromGroup" extra, but initData overwrites it when the activity opens into
	 * matching instead of a room.
	 */
	private boolean mFromGroupMatch;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try {
			// Runs before super.onCreate. A failure is only printed so the room still opens, and
			// later voice-engine calls are wrapped in try/catch as well.
			YouMeManager.Init(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole game.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_room;
	}

	private VolumeControllerView mVolumeControllerView;
	private InviteView mInviteView;

	@Override
	protected void initView()
	{
		mVolumeControllerView = (VolumeControllerView) findViewById(R.id.vc);
		mInviteView = (InviteView) findViewById(R.id.invite_view);
	}

	/**
	 * Ignores a null invite or one whose content_id is not positive. Confirming opens
	 * RoomIndexActivity with type "group" and that id, then finishes this activity; ignoring does
	 * nothing.
	 */
	private void showInviteView(final InviteContent inviteContent)
	{
		if (inviteContent == null || inviteContent.content_id <= 0) {
			return;
		}
		mInviteView.setInviteClickListener(new InviteView.InviteClickListener()
		{
			@Override
			public void onConfirmClick()
			{
				RoomIndexActivity.launch(RoomActivity.this, inviteContent.game_type, "group", inviteContent.content_id);
				finish();
			}

			@Override
			public void onIgnoreClick()
			{

			}
		});
		mInviteView.setData(inviteContent);
		mInviteView.setVisibility(View.VISIBLE);
		// Slides the banner from -92dp down to its place over 500 ms, then vibrates once with the
		// shared pattern (repeat index -1 means no repeat).
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInviteView, "translationY", AppHelper.dp2Int(-92), 0);
		objectAnimator.setDuration(500L);
		objectAnimator.setInterpolator(new AccelerateInterpolator());
		objectAnimator.start();
		Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(GameRoleAreaUtils.VIBRATE_PATTERN, -1);
		}
	}

	@Override
	protected void initData()
	{
		Intent intent = getIntent();
		if (intent != null) {
			mRoomId = intent.getIntExtra("roomId", 0);
			mPlayerCount = intent.getIntExtra("playerCount", 0);
			mArea = intent.getStringExtra("area");
			mAreaDesc = intent.getStringExtra("areaDesc");
			mFromGroupMatch = intent.getBooleanExtra("fromGroup", false);
		}

		// Any earlier game-socket connection is dropped and detached before this activity
		// attaches, so only this instance gets its messages.
		WerewolfSocketClient.getInstance()
				.disconnect();
		WerewolfSocketClient.getInstance()
				.detach();

		Fresco.getImagePipeline()
				.clearMemoryCaches();
		ThemeResources.setTheme(mArea);

		LogicalSocketClient.getInstance()
				.attach(this);
		WerewolfSocketClient.getInstance()
				.attach(this);

		// Both values must be positive to enter a room. Otherwise matching starts, and the group
		// flag becomes roomId > 0. For example, roomId 12 with playerCount 0 opens matching with
		// the flag true, while roomId 0 sets it false.
		if (mRoomId > 0 && mPlayerCount > 0) {
			WerewolfSocketClient.getInstance()
					.connect(mRoomId);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, RoomFragment.newInstance(mPlayerCount, mArea))
					.commit();
		} else {
			mFromGroupMatch = mRoomId > 0;
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, MatchFragment.newInstance(mArea, mAreaDesc, mRoomId))
					.commit();
		}

		// Registered here and unregistered in finish() and onDestroy().
		LocalBroadcastManager.getInstance(JsonUtils.getInstance()
				.getAppContext())
				.registerReceiver(mNewGroupInviteReceiver, new IntentFilter("group_invite_resend"));

		GiftAnimationUpdater.checkUpdate();
		AnimationUpdater.checkUpdate();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only a RoomFragment gets its effect state restored when the activity comes back from
		// being stopped; a MatchFragment is left alone.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment instanceof RoomFragment) {
			((RoomFragment) fragment).restoreEffectStateDeley();
		}
	}

	@Override
	protected void onResume()
	{
		// Stops the home screen's background music each time the room comes to the front.
		WerewolfMusicManager.getInstance()
				.stopHomeBgMusic();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Leaves the room as soon as it stops while the account is logged out.
		if (!AccountManager.getInstance()
				.isLogin()) {
			close();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The navigation bar is hidden again on every focus gain. If camera or microphone
		// permission has been revoked, the user is sent to SplashActivity and the room closes.
		if (hasFocus) {
			ScreenUtils.hideNavigationBar(getWindow());
			if (!PermissionUtils.isCameraPermissionAllowed(this) || !PermissionUtils.isRecordAudioPermissionAllowed(this)) {
				ToastUtils.show("已被禁止相机/麦克风权限，强制退出游戏");
				SplashActivity.launch(this, false);
				close();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Assumes the container holds a BaseRoomFragment and lets it handle back. Only when the
		// container is empty does back close the activity.
		BaseRoomFragment fragment = (BaseRoomFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null) {
			fragment.onBackPressed();
		} else {
			close();
		}
	}

	public void close()
	{
		// Recovery data is cleared only when not in a game, so an interrupted game can still be
		// restored.
		if (!AccountManager.getInstance()
				.isInGame()) {
			RecoveryHelper.clear();
		}
		finish();
		Fresco.getImagePipeline()
				.clearMemoryCaches();
		Runtime.getRuntime()
				.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish()
	{
		// finish itself is overridden, so close, the invite confirm and any other caller all send
		// "show_home_container" and release both socket clients before the activity goes away.
		Logger.d(TAG, "finish");
		LocalBroadcastManager.getInstance(JsonUtils.getInstance()
				.getAppContext())
				.sendBroadcast(new Intent("show_home_container"));
		WerewolfSocketClient.getInstance()
				.disconnect();
		WerewolfSocketClient.getInstance()
				.detach();
		LogicalSocketClient.getInstance()
				.setOnMessageListener(null);
		LocalBroadcastManager.getInstance(JsonUtils.getInstance()
				.getAppContext())
				.unregisterReceiver(mNewGroupInviteReceiver);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Both volume keys are consumed here (handle stays true) so the app adjusts and shows the
		// volume itself; every other key goes to the default handling.
		boolean handle = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				ajustVolume(-1);
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				ajustVolume(1);
				break;
			default:
				handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	/**
	 * Steps the music stream up or down by one and shows the new level in the volume view. It then
	 * passes the voice engine a 0 to 100 value. With integer division, 7 of 15 gives 7*100/15 =
	 * 46.
	 */
	private void ajustVolume(int direction)
	{
		AudioUtils.getInstance()
				.getAudioManager()
				.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
		mVolumeControllerView.setVolume(AudioUtils.getInstance()
				.getCurrentVolume(AudioManager.STREAM_MUSIC), AudioUtils.getInstance()
				.getMaxVolume(AudioManager.STREAM_MUSIC), direction);
		try {
			api.setVolume(AudioUtils.getInstance()
					.getCurrentVolume(AudioManager.STREAM_MUSIC) * 100 / AudioUtils
					.getInstance()
					.getMaxVolume(AudioManager.STREAM_MUSIC));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the matching screen with a room built from the seated players, role labels and own
	 * seat. It commits allowing state loss so the switch still happens if a socket message arrives
	 * after state was saved.
	 */
	public void switchFragment(ArrayList<Player> players, ArrayList<RoleLabel> roleLables, int selfPosition)
	{
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, RoomFragment.newInstance(players, roleLables, selfPosition, mArea))
				.commitAllowingStateLoss();
	}

	/**
	 * Same replacement, but the room is rebuilt from a recovery message instead of a fresh
	 * seating.
	 */
	public void switchFragment(ImageRecoveryMessage message)
	{
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, RoomFragment.newInstance(message, mArea))
				.commitAllowingStateLoss();
	}

	public boolean isFromGroupMatch()
	{
		return mFromGroupMatch;
	}

	@Override
	protected void onDestroy()
	{
		// The in-game flag is always reset when the activity is destroyed, whether or not finish
		// ran.
		AccountManager.getInstance()
				.setInGame(false);
		LocalBroadcastManager.getInstance(JsonUtils.getInstance()
				.getAppContext())
				.unregisterReceiver(mNewGroupInviteReceiver);
		Runtime.getRuntime()
				.gc();
		super.onDestroy();
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		Logger.e("TRIM_MEMORY", String.valueOf(level));
		// On API 16 and above, only the listed trim levels clear the Fresco memory cache and
		// request a GC. On older versions every callback does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (level == TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_RUNNING_MODERATE || level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_UI_HIDDEN) {
				Fresco.getImagePipeline()
						.clearMemoryCaches();
				Runtime.getRuntime()
						.gc();
			}
		} else {
			Fresco.getImagePipeline()
					.clearMemoryCaches();
			Runtime.getRuntime()
					.gc();
		}
	}

	private BroadcastReceiver mNewGroupInviteReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Acts only while the activity is resumed (isOnResume is inherited from the base
			// class). The invite itself is read from the app cache under "invite_data", not from
			// the intent.
			if (TextUtils.equals(intent.getAction(), "group_invite_resend") && isOnResume) {
				String contentJson = AppController.getInstance()
						.getACache()
						.getAsString("invite_data");
				if (!TextUtils.isEmpty(contentJson)) {
					InviteContent inviteContent = JsonUtils.fromJson(contentJson, new TypeToken<InviteContent>()
					{
					}) ;
					if (inviteContent != null) {
						// While a game is in progress the invite stays cached and hidden, so a
						// later resend can still show it. Once shown, the cache entry and
						// notification 12006 are removed so it appears only once.
						if (!AccountManager.getInstance()
								.isInGame()) {
							showInviteView(inviteContent);
							AppController.getInstance()
									.getACache()
									.remove("invite_data");
							NotificationHelper.cancel(RoomActivity.this, 12006);
						}
					}
				}
			}
		}
	};

	/**
	 * Same as the full launch with fromGroup set to false.
	 */
	public static boolean launch(Activity activity, String area, String areaDesc, int roomId, int playerCount)
	{
		return launch(activity, area, areaDesc, roomId, playerCount, false);
	}

	/**
	 * Returns false without starting anything when JsonUtils flags a fast double click. Otherwise
	 * it starts the room as a new task with request code 1002 and no transition animation, and
	 * logs how long the launch took.
	 */
	public static boolean launch(Activity activity, String area, String areaDesc, int roomId, int playerCount, boolean fromGroup)
	{
		boolean launch = false;
		RefreshTimer refreshTimer = new RefreshTimer();
		if (!JsonUtils.isFastDoubleClick()) {
			Intent intent = new Intent(activity, RoomActivity.class);
			intent.putExtra("area", area);
			intent.putExtra("areaDesc", areaDesc);
			intent.putExtra("roomId", roomId);
			intent.putExtra("playerCount", playerCount);
			intent.putExtra("fromGroup", fromGroup);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivityForResult(intent, 1002);
			activity.overridePendingTransition(0, 0);
			launch = true;
			Logger.d(TAG, "enter room cost " + refreshTimer.getDelta());
		}
		return launch;
	}
}
