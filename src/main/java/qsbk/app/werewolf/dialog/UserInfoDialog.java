/*
 * Shows a profile card for one user, built from a room Player, a friend WUser or a RankInfo entry.
 * Whichever source is set is reduced to a user id by getUserId, which also drives isMe. initView
 * binds widgets and click handlers, and initData fills name, avatar and seat number from local
 * data. refreshUserData then fetches the account and fills stats, level, gender and follow state.
 * With mShowWinData off, a grid of role labels replaces the stats, and picking a label posts an
 * EventBus map.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.RoleLabelAdapter;
import qsbk.app.werewolf.dialog.base.BaseDialog;
import qsbk.app.werewolf.dialog.pay.MoreTimeCardDialog;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.model.GameUser;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.RankInfo;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.common.ImageViewerActivity;
import qsbk.app.werewolf.ui.login.EditAvatarAndNameActivity;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.ProgressView;
import qsbk.app.werewolf.widget.SoundClickListener;

public class UserInfoDialog extends BaseDialog {
	private RecyclerView lvLabelContainer;
	private TextView tvLastWeekCup;
	private TextView tvMostWeekCup;
	private TextView tvWeekCup;
	private View llNormalContainer;
	private ImageView imgTips;
	private ImageView ivAvatar;
	private ImageView ivGender;
	private TextView tvMineLevel;
	private TextView tvNumber;
	private ProgressView pvExperience;
	private TextView tvName;
	private ImageView ivMoreTimeCard;
	private TextView tvUserId;
	private TextView tvWerewolfWin;
	private TextView tvHumanWin;
	private TextView tvLoverWin;
	private TextView tvTips;
	private TextView stvHistory;
	private TextView tvOtherLevel;
	private TextView tvCoupon;
	private TextView btnVote;

	protected WUser mFriend;
	private RoleLabelAdapter mAdapter;
	/**
	 * Shared with RoleLabelAdapter; marking changes these entries in place, and the adapter shows
	 * it after notifyDataSetChanged.
	 */
	private List<RoleLabel> mLabels = new ArrayList<>();
	private Player mPlayer;
	/**
	 * True when the fetched mon_card_expire is nonzero; it shows the card icon and narrows the
	 * name from 160dp to 100dp.
	 */
	private boolean mHasMoreTimeMonthCard;
	/**
	 * False only when a labeled constructor passes false; this switches to the label grid and a
	 * report button instead of stats.
	 */
	private boolean mShowWinData;
	/**
	 * Set only by the RankInfo constructor; when present it wins over mPlayer for the avatar click
	 * and in initData.
	 */
	private RankInfo mRankIndo;

	public UserInfoDialog(Context context, Player player) {
		super(context);
		mPlayer = player;
		mShowWinData = true;
	}

	/**
	 * Number -1 here and 0 in the Fragment variant both hide the seat, since initData hides
	 * tvNumber for any number <= 0.
	 */
	public UserInfoDialog(Context context, WUser friend, int themeResId) {
		super(context, themeResId);
		mPlayer = new Player();

		GameUser gameUser = new GameUser();
		gameUser.avatar = friend.avatar;
		gameUser.name = friend.name;
		gameUser.uid = friend.id;
		mPlayer.user = gameUser;

		mPlayer.number = -1;

		mFriend = friend;

		mShowWinData = true;
	}

	public UserInfoDialog(Fragment context, Player player, List<RoleLabel> labels, boolean showWinData) {
		super(context);
		// Null or empty labels leave mLabels empty, so label mode shows an empty grid.
		if (labels != null && !labels.isEmpty()) {
			mLabels.addAll(labels);
		}
		mPlayer = player;
		mShowWinData = showWinData;
	}

	/**
	 * mPlayer stays null here, so getUserId falls through to the rank entry's user_id.
	 */
	public UserInfoDialog(Fragment context, RankInfo rankInfo) {
		super(context);
		mShowWinData = true;
		mRankIndo = rankInfo;
	}

	public UserInfoDialog(Fragment context, WUser friend) {
		super(context);
		mPlayer = new Player();

		GameUser gameUser = new GameUser();
		gameUser.avatar = friend.avatar;
		gameUser.name = friend.name;
		gameUser.uid = friend.id;
		mPlayer.user = gameUser;

		mPlayer.number = 0;

		mFriend = friend;

		mShowWinData = true;
	}

	public UserInfoDialog(Fragment context, Player player, boolean showWinData) {
		this(context, player, null, showWinData);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_user_info_base;
	}

	@Override
	protected int getViewStubLayoutId() {
		return R.layout.dialog_user_info;
	}

	@Override
	protected void initView() {
		super.initView();

		ivAvatar = (ImageView) findViewById(R.id.avatar);
		tvNumber = (TextView) findViewById(R.id.tv_number);
		tvMineLevel = (TextView) findViewById(R.id.tv_level);
		tvOtherLevel = (TextView) findViewById(R.id.tv_other_level);
		tvCoupon = (TextView) findViewById(R.id.tv_coupon);
		pvExperience = (ProgressView) findViewById(R.id.experience_progress);
		tvName = (TextView) findViewById(R.id.tv_name);
		ivMoreTimeCard = (ImageView) findViewById(R.id.iv_more_time_card);
		tvUserId = (TextView) findViewById(R.id.tv_user_id);
		tvWerewolfWin = (TextView) findViewById(R.id.tv_werewolf_win);
		tvHumanWin = (TextView) findViewById(R.id.tv_human_win);
		tvLoverWin = (TextView) findViewById(R.id.tv_lover_win);
		tvWeekCup = (TextView) findViewById(R.id.tv_week_cup);
		tvLastWeekCup = (TextView) findViewById(R.id.tv_last_week_cup);
		tvMostWeekCup = (TextView) findViewById(R.id.tv_most_week_cup);
		llNormalContainer = findViewById(R.id.user_normal_container);
		imgTips = (ImageView) findViewById(R.id.img_tips);
		ivGender = (ImageView) findViewById(R.id.iv_gender);
		lvLabelContainer = (RecyclerView) findViewById(R.id.mark_role_container);

		// The stats block starts GONE and the grid INVISIBLE; initData or the server response
		// later decides which one becomes visible.
		llNormalContainer.setVisibility(View.GONE);
		lvLabelContainer.setVisibility(View.INVISIBLE);
		tvWerewolfWin.setTypeface(FontCache.getBloggerSanBoldFont());
		tvHumanWin.setTypeface(FontCache.getBloggerSanBoldFont());
		tvLoverWin.setTypeface(FontCache.getBloggerSanBoldFont());
		tvWeekCup.setTypeface(FontCache.getBloggerSanBoldFont());
		tvLastWeekCup.setTypeface(FontCache.getBloggerSanBoldFont());
		tvMostWeekCup.setTypeface(FontCache.getBloggerSanBoldFont());
		ivMoreTimeCard.setOnClickListener(new SoundClickListener() {
			@Override
			public void onClicked(View v) {
				showMoreCardDialog();
			}
		});

		tvTips = (TextView) findViewById(R.id.tips);
		stvHistory = (TextView) findViewById(R.id.history);
		stvHistory.setTypeface(FontCache.getMFTongXinFont());
		// The history button becomes a red kick button only for another user, and only when the
		// host is a RoomIndexActivity whose user is group master; the click handler repeats this
		// check.
		if (!isMe() && (context instanceof RoomIndexActivity) && ((RoomIndexActivity) context).isGroupMaster()) {
			stvHistory.setText("踢出队伍");
			stvHistory.setBackgroundResource(R.drawable.bg_btn_red);
		} else {
			stvHistory.setText("对战历史");
		}
		stvHistory.setOnClickListener(new SoundClickListener() {
			@Override
			public void onClicked(View v) {
				// Own profile opens the history dialog. For others, a group master posts a type
				// -1002 map carrying the Player and closes the card; otherwise the click does
				// nothing.
				if (AccountManager.getInstance().getUserId() == getUserId()) {
					HistoryDialog dialog = new HistoryDialog(getContext(), R.style.SimpleDialog_Fullscreen);
					dialog.show();
				} else {
					if ((context instanceof RoomIndexActivity) && ((RoomIndexActivity) context).isGroupMaster()) {
						Map<String, Object> map = new HashMap<>();
						map.put("type", -1002);
						map.put("player", mPlayer);
						EventBus.getDefault().post(map);
						dismiss();
					}
				}
			}
		});
		ivAvatar.setOnClickListener(new SoundClickListener() {
			@Override
			public void onClicked(View v) {
				// Rank data takes priority over the player; a null or empty url makes the click a
				// no-op.
				String avatarUrl = "";
				if (mRankIndo != null) {
					avatarUrl = mRankIndo.avatar;
				} else if (mPlayer != null) {
					avatarUrl = mPlayer.getUserAvatar();
				}
				if (!TextUtils.isEmpty(avatarUrl))
					ImageViewerActivity.launch(getContext(), avatarUrl,
							AppHelper.getRectOnScreen(ivAvatar));
			}
		});

		btnVote = (TextView) findViewById(R.id.btn_vote);
		// Hidden for own profile; refreshUserData sets it again once the server answers.
		btnVote.setVisibility(isMe() ? View.GONE : View.VISIBLE);
		btnVote.setOnClickListener(new SoundClickListener() {
			@Override
			public void onClicked(View v) {
				onFollowBtnClick();
			}
		});

		mAdapter = new RoleLabelAdapter(getContext(), mLabels);
		mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
				// Single-selection toggle. Tapping an unmarked label marks only it, and tapping
				// the marked one clears all. For example, [A marked, B]: tap B gives [false,
				// true], and tap B again gives [false, false].
				for (int i = 0; i < mLabels.size(); i++) {
					mLabels.get(i).isMarked = (i == position && !mLabels.get(i).isMarked);
				}
				mAdapter.notifyDataSetChanged();
				// Only inside a RoomFragment is the tapped label posted, as a type -1000 map with
				// the seat number, whether it was just marked or unmarked; the dialog closes in
				// every case.
				if (mFragment instanceof RoomFragment) {
					if (mPlayer != null) {
						Map<String, Object> map = new HashMap<>();
						map.put("type", -1000);
						map.put("number", mPlayer.number);
						map.put("label", mLabels.get(position));
						EventBus.getDefault().post(map);
					}
				}
				dismiss();
			}

			@Override
			public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
				return false;
			}
		});
		lvLabelContainer.setAdapter(mAdapter);
		// Six labels per row.
		lvLabelContainer.setLayoutManager(new GridLayoutManager(getContext(), 6));
	}

	@Override
	protected void initData() {
		super.initData();
		// Own profile gets an edit button, and another user's gets a report button only in label
		// mode; in other cases setBack is not called.
		if (isMe()) {
			setBack(R.drawable.btn_edit, new SoundClickListener() {
				@Override
				public void onClicked(View v) {
					toEditMineInfo();
				}
			});
		} else if (!mShowWinData) {
			setBack(R.drawable.btn_report, new SoundClickListener() {
				@Override
				public void onClicked(View v) {
					showReport();
					dismiss();
				}
			});
		}
		// Shown for a group master or for own stats view; otherwise visibility is left unchanged
		// here.
		if ((context instanceof RoomIndexActivity) && ((RoomIndexActivity) context).isGroupMaster()) {
			stvHistory.setVisibility(View.VISIBLE);
		} else if (mShowWinData && (isMe())) {
			stvHistory.setVisibility(View.VISIBLE);
		}

		if (mRankIndo != null) {
			tvNumber.setVisibility(View.GONE);
			ImageLoader.getInstance().loadAvatar((SimpleDraweeView) ivAvatar, mRankIndo.avatar, ImageLoader.getInstance().getUserInfoDialogAvatarOverlayDrawable());
			tvName.setText(mRankIndo.name);
			tvUserId.setText("玩家ID:" + getUserId());
			refreshUserData(mRankIndo.user_id);
		} else {
			// Seat numbers are shown only when positive.
			if (mPlayer.number <= 0) {
				tvNumber.setVisibility(View.GONE);
			} else {
				tvNumber.setText(String.valueOf(mPlayer.number));
			}

			ImageLoader.getInstance().loadAvatar((SimpleDraweeView) ivAvatar, mPlayer.getUserAvatar(),
					ImageLoader.getInstance().getUserInfoDialogAvatarOverlayDrawable());
			tvName.setText(mPlayer.getUserName());
			tvUserId.setText("玩家ID:" + getUserId());

			long userId = getUserId();
			// A non-positive id skips the request and shows ??? placeholders with the stats block
			// visible; the label-mode block below can still override this.
			if (userId > 0) {
				refreshUserData(userId);
			} else {
				tvWerewolfWin.setText("???");
				tvOtherLevel.setText("LV ???");
				tvCoupon.setText("礼券 ???");
				tvHumanWin.setText("???");
				tvLoverWin.setText("???");
				tvWeekCup.setText("???");
				tvLastWeekCup.setText("???");
				tvMostWeekCup.setText("???");
				tvTips.setVisibility(View.INVISIBLE);
				stvHistory.setVisibility(View.GONE);
				llNormalContainer.setVisibility(View.VISIBLE);
				lvLabelContainer.setVisibility(View.GONE);
			}
		}

		// Runs after either branch, so label mode ends with the grid visible and stats hidden.
		// refreshUserData's non-stats branch does not touch these containers afterwards.
		if (!mShowWinData) {
			imgTips.setImageResource(R.drawable.room_window_role_label);
			llNormalContainer.setVisibility(View.GONE);
			lvLabelContainer.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public String getMessage() {
		return "个人信息";
	}

	@Override
	protected boolean showEnterAnim() {
		return true;
	}

	private void showMoreCardDialog() {
		MoreTimeCardDialog payDialog = new MoreTimeCardDialog(getContext(), 0);
		payDialog.show();
	}

	/**
	 * The response arrives asynchronously after initData, so the server name overwrites the
	 * locally known one.
	 */
	private void refreshUserData(final long userId) {
		wrapRequest(ApiManager.getInstance().getAccountLoader().getUserInfo(userId)).subscribe(new ApiObserver() {
			@Override
			protected void onSuccess(JSONObject jsonObject) {
				// A missing or null "user" leaves the card as initData left it.
				if (!jsonObject.isNull("user")) {
					JSONObject userInfo = jsonObject.optJSONObject("user");
					WUser loginUser = JsonUtils.fromJson(userInfo.toString(), WUser.class);
					mHasMoreTimeMonthCard = loginUser.mon_card_expire != 0;
					ivMoreTimeCard.setVisibility(mHasMoreTimeMonthCard ? View.VISIBLE : View.GONE);
					tvName.setMaxWidth(mHasMoreTimeMonthCard ? AppHelper.dp2Int(100) : AppHelper.dp2Int(160));
					tvName.setText(loginUser.name);

					if (mShowWinData) {
						llNormalContainer.setVisibility(View.VISIBLE);
						lvLabelContainer.setVisibility(View.GONE);
						if (isMe()) {
							tvMineLevel.setVisibility(View.VISIBLE);
							pvExperience.setVisibility(View.VISIBLE);
							tvOtherLevel.setVisibility(View.GONE);
							tvCoupon.setVisibility(View.GONE);
							tvMineLevel.setText(String.valueOf(loginUser.level));
							// The bar's maximum is the larger of up and exp, so progress never
							// exceeds it; for example, exp 120 and up 100 give 120/120, a full
							// bar.
							pvExperience.setProgress(loginUser.exp,
									loginUser.up > loginUser.exp ? loginUser.up : loginUser.exp);
						} else {
							tvMineLevel.setVisibility(View.GONE);
							pvExperience.setVisibility(View.GONE);
							tvOtherLevel.setVisibility(View.VISIBLE);
							tvOtherLevel.setText("LV " + loginUser.level);
							tvCoupon.setVisibility(View.VISIBLE);
							tvCoupon.setText("礼券 " + loginUser.coupon_receive);
						}
						tvWerewolfWin.setText(String.valueOf(loginUser.w_win));
						tvHumanWin.setText(String.valueOf(loginUser.h_win));
						tvLoverWin.setText(String.valueOf(loginUser.l_win));
						tvWeekCup.setText(String.valueOf(loginUser.cup));
						tvLastWeekCup.setText(String.valueOf(loginUser.last_cup));
						tvMostWeekCup.setText(String.valueOf(loginUser.high_cup));
						tvTips.setVisibility(View.GONE);
					} else {
						// Label mode shows the coupon count but masks the level as LV ???.
						tvOtherLevel.setVisibility(View.VISIBLE);
						tvOtherLevel.setText("LV ???");
						tvCoupon.setVisibility(View.VISIBLE);
						tvCoupon.setText("礼券 " + loginUser.coupon_receive);
					}

					if (isMe()) {
						btnVote.setVisibility(View.GONE);
					} else {
						// This is where followSign first leaves UNKNOWN, which enables the follow
						// button.
						if (loginUser.is_follow) {
							followSign = FollowState.FOLLOW;
							btnVote.setText("已关注");
							btnVote.setSelected(true);
						} else {
							followSign = FollowState.UNFOLLOW;
							btnVote.setSelected(false);
							btnVote.setText("关注");
						}
					}

					// Gender codes other than f, m and u leave the icon as it was.
					if (TextUtils.equals("f", loginUser.gender)) {
						ivGender.setVisibility(View.VISIBLE);
						ivGender.setImageResource(R.drawable.ic_female);
					} else if (TextUtils.equals("m", loginUser.gender)) {
						ivGender.setVisibility(View.VISIBLE);
						ivGender.setImageResource(R.drawable.ic_male);
					} else if (TextUtils.equals("u", loginUser.gender)) {
						ivGender.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example after returning from the edit screen opened by
		// toEditMineInfo, reloads own avatar and name from AccountManager without a new request.
		if (hasFocus && isMe()) {
			ImageLoader.getInstance().loadAvatar((SimpleDraweeView) ivAvatar, AccountManager.getInstance()
					.getUser().avatar,
					ImageLoader.getInstance().getUserInfoDialogAvatarOverlayDrawable());
			tvName.setText(AccountManager.getInstance().getUser().name);
		}
	}

	/**
	 * Stays UNKNOWN until a user-info response arrives; onFollowBtnClick ignores clicks until
	 * then.
	 */
	private FollowState followSign = FollowState.UNKNOWN;

	private void onFollowBtnClick() {
		// Unfollowing needs confirmation in a SimpleDialog, while following posts at once. Both
		// re-read state through getFollowInfoFromServer rather than flipping followSign locally,
		// so the button shows the server's answer.
		if (followSign != FollowState.UNKNOWN) {
			if (followSign == FollowState.FOLLOW) {
				new SimpleDialog(getContext()) {
					@Override
					public void onPositiveActionClicked(SimpleDialog fragment) {
						super.onPositiveActionClicked(fragment);

						wrapRequest(ApiManager.getInstance().getAccountLoader().postUserUnfollow(getUserId())).subscribe(new ApiObserver() {
							@Override
							protected void onSuccess(JSONObject jsonObject) {
								ToastUtils.show("取消关注成功");
								getFollowInfoFromServer();
							}
						});
					}

					@Override
					public void onNegativeActionClicked(SimpleDialog fragment) {
						super.onNegativeActionClicked(fragment);
					}
				}.message("确定取消关注ta?").positiveAction("确定").negativeAction("取消").show();
			} else {
				wrapRequest(ApiManager.getInstance().getAccountLoader().postUserFollow(getUserId())).subscribe(new ApiObserver() {
					@Override
					protected void onSuccess(JSONObject jsonObject) {
						ToastUtils.show("关注成功");
						getFollowInfoFromServer();
					}
				});
			}
		}
	}

	private void toEditMineInfo() {
		EditAvatarAndNameActivity.launch(getContext(), EditAvatarAndNameActivity.StartType.EDIT, AccountManager.getInstance
				().getUser().name, AccountManager.getInstance().getUser().avatar, false);
	}

	/**
	 * Priority is mPlayer, then mFriend, then mRankIndo; it returns 0 when none is set. For
	 * example, the rank constructor yields rankInfo.user_id.
	 */
	private long getUserId() {
		return mPlayer != null ? mPlayer.getUserId() : (mFriend != null ? mFriend.id : (mRankIndo != null ? mRankIndo.user_id : 0));
	}

	private boolean isMe() {
		// False whenever logged out, even if the ids happen to match.
		return AccountManager.getInstance().isLogin() && AccountManager.getInstance().getUserId() == getUserId();
	}

	private void showReport() {
		ReportDialog dialog;
		// Inside a RoomFragment with a player, the report carries the socket client's room id and
		// the seat number; otherwise it carries only the user id.
		if (mPlayer != null && mFragment instanceof RoomFragment) {
			dialog = new ReportDialog(mFragment, getUserId(), WerewolfSocketClient.getInstance().getRoomId(), mPlayer.number);
		} else {
			dialog = new ReportDialog(mFragment, getUserId());
		}
		// Resize mode lets the window shrink when the soft keyboard opens, keeping input fields
		// visible.
		if (dialog.getWindow() != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		dialog.show();
	}

	private enum FollowState {
		UNKNOWN,
		FOLLOW,
		UNFOLLOW
	}

	protected void getFollowInfoFromServer() {
		wrapRequest(ApiManager.getInstance().getAccountLoader().getUserInfo(getUserId())).subscribe(new ApiObserver() {
			@Override
			protected void onSuccess(JSONObject jsonObject) {
				// Updates only the follow state and the friend's cached follow flag and avatar,
				// not the rest of the card. When loginUser.isMe() reports true, it also replaces
				// the stored account.
				if (!jsonObject.isNull("user")) {
					JSONObject userInfo = jsonObject.optJSONObject("user");
					WUser loginUser = JsonUtils.fromJson(userInfo.toString(), WUser.class);
					if (mFriend != null) {
						mFriend.is_follow = loginUser.is_follow;
						mFriend.avatar = loginUser.avatar;
					}
					if (loginUser.is_follow) {
						followSign = FollowState.FOLLOW;
						btnVote.setSelected(true);
						btnVote.setText("已关注");
					} else {
						followSign = FollowState.UNFOLLOW;
						btnVote.setSelected(false);
						btnVote.setText("关注");
					}
					if (loginUser.isMe()) {
						AccountManager.getInstance().setUser(loginUser);
					}
				}
			}
		});
	}
}
