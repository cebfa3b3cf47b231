package qsbk.app.werewolf.ui.room;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.model.ImageRecoveryMessage;
import qsbk.app.werewolf.model.NightMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.model.User;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.ui.faceunity.EffectSelectGameView;
import qsbk.app.werewolf.ui.room.uihelper.MoreControlViewHelper;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.KeyboardUtils;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.ye.videotools.faceunity.FaceUnityRenderer;
import qsbk.app.ye.videotools.camera.CameraRenderer;

/**
 * 游戏房间
 */

public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener,
		FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {

	protected MultiEventAnimateButton btnDone;
	protected MultiEventAnimateButton btnMoreContainer;
	protected TextView tvRoomNumber;
	protected TextView tvRoomType;
	private RelativeLayout mCommentLayout;
	private EditText mCommentET;

	public int mPlayerCount;
	private List<Player> mPlayersLeft;
	private List<Player> mPlayersRight;
	private Map<Integer, Player> mPlayersMap;
	private Map<String, Integer> mPlayerSeatMap;

	private Map<Integer, Integer> mVoteMap;
	private DayMessage mDayMessage;
	private NightMessage mNightMessage;

	private RecyclerView mBarrageLayout;
	private ArrayList<RoleLabel> mLabels;

	private PlayerSeatAdapter mPlayersRightAdapter;

	protected View mControlMoreContainer;
	private MoreControlViewHelper mControlViewHelper;

	private EffectSelectGameView effectSelectView;
	private View mFaceContainerLayout;

	protected String mArea;
	private boolean isGameOver;
	protected String mGameFlag;
	private int mRoomId;

	private PlayerSeatAdapter mPlayersLeftAdapter;

	private Runnable mClearVoteRunnable;
	public boolean mDayDrawVote;

	private int mSpeakingNumber;
	private int mNextSpeakingNumber;
	public boolean mVoiceDiasterToleranceEnable;

	// 所有的公麦语音地址
	private List<String> mReceiveUrls;
	private String mPublishUrl;

	private View llAction;

	private void showControlMore() {
		// The control panel is inflated from its ViewStub on the first call only. Later calls just
		// show it again.
		if (mControlMoreContainer == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_control_more);
			if (stub != null) {
				stub.inflate();
			}
			mControlMoreContainer = findViewById(R.id.more_setting_recyclerview);
			mControlViewHelper = new MoreControlViewHelper(this);
			mControlViewHelper.bindView(mControlMoreContainer, new MoreControlViewHelper.SettingClickListener() {

				@Override
				public void onHideRoleClick(View v, boolean isHide) {
					// Both seat columns must share the same hide-role state.
					mPlayersLeftAdapter.setHideRole(isHide);
					mPlayersRightAdapter.setHideRole(isHide);
					notifyDataSetChanged();
				}

				@Override
				public void onHelpClick(View v) {
					showHelpDialog();
				}

				@Override
				public void onExposeSelfClick(View v) {
					// Only a living wolf can self-expose, and only after confirming the dialog.
					if (!isMeDead() && isMeWolf()) {
						showConfirmDialog("是否确定要自爆？", "确认", "我再想想", new Runnable() {
							@Override
							public void run() {
								sendMessage(VoteMsg.createWolfSuicideMessage());
							}
						});
					}
				}

				@Override
				public void onSettingsClick(View v) {
					mNeedShowFlowWindow = false;
					GameSettingActivity.launch(getActivity());
				}

				@Override
				public void onEffectClick(View v) {
					if (effectSelectView != null && mFaceContainerLayout != null) {
						// The effect panel and its container toggle together. They hide only when
						// both are visible; otherwise both are shown.
						if (mFaceContainerLayout.getVisibility() == View.VISIBLE
								&& effectSelectView.getVisibility() == View.VISIBLE) {
							mFaceContainerLayout.setVisibility(View.GONE);
							effectSelectView.setVisibility(View.GONE);
						} else {
							mFaceContainerLayout.setVisibility(View.VISIBLE);
							effectSelectView.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		} else {
			if (mControlViewHelper != null) {
				mControlViewHelper.showMore();
			}
		}
	}

	protected void showBackHome() {
		if (btnMoreContainer != null) {
			btnMoreContainer.showAndBindEventType("back_to_home", R.drawable.btn_room_back);
		}
	}

	/** 初始化输入框管理, 对键盘的显示和隐藏进行不同的处理 */
	private void initKeyBoardListener() {
		KeyboardUtils.build().setOnKeyboadHiddenChangedListener((BaseActivity) getActivity(), new KeyboardUtils.KeyboardChangedListener() {

			@Override
			public void onNavigationBarChanged(int bottomMargin, int bottomBarHeight) {
				if (mCommentLayout != null && mBarrageLayout != null) {
					dynamicAdjustCommentLayoutHeight(bottomMargin, bottomBarHeight);
				}
			}

			@Override
			public void onSoftKeyboardHiddenChanged(int heightDiffer, int bottomBarHeight, boolean hasDecorFullscreen) {
				if (mCommentLayout != null && mBarrageLayout != null) {
					if (btnDone != null && btnMoreContainer != null && llAction != null) {
						dynamicAdjustCommentLayoutHeight(heightDiffer, bottomBarHeight);
						// When the keyboard hides, the typed text is discarded, the action buttons
						// come back and the barrage returns to its 72dp offset.
						if (hasDecorFullscreen) {
							btnDone.setVisibility(View.VISIBLE);
							mCommentET.setText("");

							mCommentLayout.setVisibility(View.INVISIBLE);
							llAction.setVisibility(View.VISIBLE);
							btnMoreContainer.setVisibility(View.VISIBLE);
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBarrageLayout.getLayoutParams();
							params.bottomMargin = ScreenUtils.dp2Px(72);
							mBarrageLayout.setLayoutParams(params);
						} else {
							mCommentLayout.setVisibility(View.VISIBLE);
							// Focus is requested 100ms later, and only if the comment box is still
							// visible, since the keyboard may have hidden again in that time.
							postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mCommentLayout.getVisibility() == View.VISIBLE) {
										mCommentET.setSelection(mCommentET.getText().length());
										mCommentET.requestFocus();
									}
								}
							}, 100);
						}
					}
				}
			}

			private void dynamicAdjustCommentLayoutHeight(final int bottomMargin, final int bottomBarHeight) {
				// Values of 80% of the screen height or more are ignored. The barrage list sits
				// 60dp above the comment box.
				if (bottomMargin < ScreenUtils.getScreenHeight() * 0.8) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCommentLayout.getLayoutParams();
					params.bottomMargin = bottomBarHeight;
					mCommentLayout.setLayoutParams(params);

					params = (FrameLayout.LayoutParams) mBarrageLayout.getLayoutParams();
					params.bottomMargin = bottomBarHeight + ScreenUtils.dp2Px(60);
					mBarrageLayout.setLayoutParams(params);
				}
			}
		});
	}

	public Map<Integer, Player> getPlayersMap() {
		return mPlayersMap;
	}

	private void initPlayer() {
		Bundle bundle = getArguments();
        if(bundle != null){
			ImageRecoveryMessage imageRecoveryMessage = (ImageRecoveryMessage) bundle.getSerializable("recovery");
			if (imageRecoveryMessage != null) {
				mGameFlag = imageRecoveryMessage.gameFlag;
				doImageRecovery(imageRecoveryMessage);
			} else {
				mPlayerCount = bundle.getInt("playerCount", mPlayerCount);
	            Serializable serializable = bundle.getSerializable("roles");
	            if (serializable != null) {
	                mLabels = (ArrayList<RoleLabel>) serializable;
	            }
				resetPlayers();
				ArrayList<Player> players = (ArrayList<Player>) bundle.getSerializable("players");
				if (players != null && players.size() > 0) {
					int leftPlayerCounts = getLeftPlayerCount();
					for (int i = 0; i < players.size(); i++) {
						Player p = players.get(i);
						updatePlayerMap(p);
						if (i < leftPlayerCounts) {
							mPlayersLeft.set(i, p);
						} else {
							// The right column is filled in reverse, the same way as in
							// doImageRecovery, so both paths give the same seat layout.
							mPlayersRight.set(mPlayerCount - i - 1, p);
						}
					}
				}
			}
		} else {
			resetPlayers();
		}
		
		// This block runs only when recovery did not already set mArea. Without a bundle the area
		// is "", and the badge-flow label is still added.
		if (TextUtils.isEmpty(mArea)) {
			mArea = bundle != null ? bundle.getString("area") : "";
            if (!GameRoleAreaUtils.isHappy6Area(mArea) && !GameRoleAreaUtils.isHappy9Area(mArea)) {
                RoleLabel jingHuiLiu = new RoleLabel("jinghuiliu", "流", "警徽流");
                if (mLabels == null) {
                    mLabels = new ArrayList<RoleLabel>();
                }
                if (!mLabels.contains(jingHuiLiu)) {
                    mLabels.add(jingHuiLiu);
                }
            }
			onUpdateRoomNum();
		}
		
		onSpeakingStatusChanged();
	}

	private void onUpdateRoomNum() {
		mRoomId = WerewolfSocketClient.getInstance().getRoomId();
		// Without a game flag, the plain room-number label is shown in place of the area flag
		// name.
		if (TextUtils.isEmpty(mGameFlag)) {
			tvRoomType.setText("房间号");
            tvRoomNumber.setText(String.valueOf(mRoomId));
		} else {
			tvRoomType.setText(GameRoleAreaUtils.getAreaFlagName(mArea, mGameFlag));
			tvRoomNumber.setText(String.valueOf(mRoomId));
		}
	}

	private void resetPlayers() {
        mPlayersMap.clear();
        mPlayerSeatMap.clear();
		mPlayersLeft.clear();
		mPlayersRight.clear();

        // Both lists are padded with null placeholders so callers can use set(index, p). The slot
        // counts are read here, so mPlayerCount is assigned before every call.
        for (int i = 0; i < getLeftPlayerCount(); i++) {
			mPlayersLeft.add(null);
		}
		for (int i = 0; i < getRightPlayerCount(); i++) {
			mPlayersRight.add(null);
		}
	}

	private void updatePlayerMap(Player mPlayerMe) {
		if (mPlayerMe != null) {
			// A player counts as "me" either when flagged isYou or when the user id matches the
			// logged-in account.
			if (mPlayerMe.isYou || mPlayerMe.getUserId() == AccountManager.getInstance().getUserId()) {
				this.mPlayerMe = mPlayerMe;
			}

			mPlayersMap.put(mPlayerMe.number, mPlayerMe);
            // Only players with a real uid (> 0) get an entry in the uid-to-seat map. Seats
            // without a user appear only in mPlayersMap.
            if (mPlayerMe.user != null && mPlayerMe.user.uid > 0) {
                mPlayerSeatMap.put(String.valueOf(mPlayerMe.user.uid), mPlayerMe.number);
            }
        }
	}

	private void clearPlayerSpeaking() {
		mSpeakingNumber = 0;
		mNextSpeakingNumber = 0;
		mVoteMap.clear();
		for (Integer key : mPlayersMap.keySet()) {
			Player player = mPlayersMap.get(key);
			if (player != null) {
				player.voiceSpeaking = false;
				player.vote = true;
			}
		}

		mDayDrawVote = false;

		removeDelayed(mClearVoteRunnable);

		if (mPlayersLeftAdapter != null) {
			mPlayersLeftAdapter.clear();
		}

		if (mPlayersRightAdapter != null) {
			mPlayersRightAdapter.clear();
		}

		// mNextSpeakingNumber was just zeroed above, so onVoiceDone always runs here.
		if (mNextSpeakingNumber == 0) {
			onVoiceDone();
		}
	}
	
	@Override
	protected void doImageRecovery(ImageRecoveryMessage imageRecoveryMessage) {
		super.doImageRecovery(imageRecoveryMessage);
		Logger.d("room", "doImageRecovery websocket");
		List<User> users = imageRecoveryMessage.users;

		if (users != null) {
			mPlayerCount = users.size();
			// Sorting by seat number makes the list index follow seat order. The left/right split
			// and mReceiveUrls both depend on that order.
			Collections.sort(users, new Comparator<User>() {

				@Override
				public int compare(User lhs, User rhs) {
					return lhs.number > rhs.number ? 1 : (lhs.number == rhs.number) ? 0 : -1;
				}
			});

			resetPlayers();
			mReceiveUrls = new ArrayList<>(mPlayerCount);
			mPublishUrl = imageRecoveryMessage.push;
			int leftPlayerCounts = getLeftPlayerCount();
			for (int i = 0; i < mPlayerCount; i++) {
				final User user = users.get(i);
				// Pull URLs are added in sorted seat order, so mReceiveUrls.get(i) belongs to the
				// i-th seat.
				mReceiveUrls.add(user.pull);

				Player p = user.convert();

				if (imageRecoveryMessage.sheriff == p.number) {
					p.sheriff = true;
				}
				// While the game is still running, a player with no role gets a placeholder label
				// from their family: human becomes golden_water and wolf becomes wolf_checked.
				if (!isGameOver() && TextUtils.isEmpty(p.role)) {
					if (user.isHumanFamily()) {
						p.role = "golden_water";
					} else if (user.isWolfFamily()) {
						p.role = "wolf_checked";
					}
				}
				
				updatePlayerMap(p);
				if (i < leftPlayerCounts) {
					mPlayersLeft.set(i, p);
				} else {
					// The right column is filled in reverse: with 12 players and 6 on the left,
					// index 6 lands in right slot 5 and index 11 in slot 0. This needs the left
					// and right slot counts to add up to mPlayerCount, or set() goes out of range.
					mPlayersRight.set(mPlayerCount - i - 1, p);
				}
			}

			if (isWatchUser()) {
				showBackHome();
			}
			
			if (imageRecoveryMessage.isNight()) {
				// A night in progress is replayed only from day 2 on. A stored NightMessage is
				// kept; a default one is created only when none exists.
				if (imageRecoveryMessage.day > 1) {
					if (mNightMessage == null) {
						mNightMessage = new NightMessage();
						mNightMessage.type = 6;
						mNightMessage.day = imageRecoveryMessage.day;
					}
					doNight(imageRecoveryMessage.day, 0);
				}
			} else if (imageRecoveryMessage.isDay() || imageRecoveryMessage.isSheriff()) {
				// Sheriff phases are replayed through the day path as well. A stored DayMessage is
				// kept if present.
				if (mDayMessage == null) {
					mDayMessage = new DayMessage();
					mDayMessage.day = imageRecoveryMessage.day;
					mDayMessage.type = 65;
				}
				doDay(imageRecoveryMessage.day, 0);
			} else {
				clearPlayerRunForSheriff();
			}

			showRunForSheriffPlayers(imageRecoveryMessage.participants, true);

			if (!isWatchUser() && !isMeDead()) {
				if (mControlViewHelper != null) {
					mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, isMeWolf() && !isHappryArea());
				}
				AccountManager.getInstance().setMoreTimeCardCount(imageRecoveryMessage.moreTimeCardCount);
			} else {
				initComment();
			}
			showMoreTimeBtn();

			// Voice fault tolerance is on only when audio equals 1.
			mVoiceDiasterToleranceEnable = imageRecoveryMessage.audio == 1;

		}
		
		

        if (imageRecoveryMessage.roles != null && imageRecoveryMessage.roles.length > 0) {
            // A merged role also brings its derived label: doctor adds silver water, seer adds
            // gold water and cupid adds the couple label. The role's own label is added after it,
            // and each label is added only if not already present.
            for (String role : imageRecoveryMessage.roles) {
                // 如果有合并的角色, 需要处理
                // 银水
                if (GameRoleAreaUtils.isDoctor(role)) {
                    RoleLabel yinShui = new RoleLabel("yinshui", "银", "银水");
                    if (!mLabels.contains(yinShui)) {
                        mLabels.add(yinShui);
                    }
                } else if (GameRoleAreaUtils.isSeer(role)) {
                    RoleLabel jinShui = new RoleLabel("jinshui", "金", "金水");
                    if (!mLabels.contains(jinShui)) {
                        mLabels.add(jinShui);
                    }
                } else if (GameRoleAreaUtils.isCupid(role)) {
                    RoleLabel qingLv = new RoleLabel("qinglv", "CP", "情侣");
                    if (!mLabels.contains(qingLv)) {
                        mLabels.add(qingLv);
                    }
                }

                RoleLabel label = new RoleLabel(role);
                if (!mLabels.contains(label)) {
                    mLabels.add(label);
                }
            }
        }
        
        if (!TextUtils.isEmpty(imageRecoveryMessage.area)) {
        	mArea = imageRecoveryMessage.area;
        	
        	// Every area except happy6 and happy9 gets the badge-flow label.
        	if (!GameRoleAreaUtils.isHappy6Area(mArea) && !GameRoleAreaUtils.isHappy9Area(mArea)) {
        		RoleLabel jingHuiLiu = new RoleLabel("jinghuiliu", "流", "警徽流");
				if (!mLabels.contains(jingHuiLiu)) {
					mLabels.add(jingHuiLiu);
				}
			}
		}

        // The room title is refreshed only after mArea and mGameFlag are final, and comeback()
        // runs last.
        mGameFlag = imageRecoveryMessage.gameFlag;
        onUpdateRoomNum();
		comeback();
	}
	
	
}
