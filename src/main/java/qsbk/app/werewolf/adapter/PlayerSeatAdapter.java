/*
 * Renders each seat of the game room as an avatar tile and turns taps on a tile into role actions.
 * convert draws one seat from three sources: the Player, the owning RoomFragment's state, and this
 * adapter's mode fields (speaking seat, vote type, vote map and hide flags). The click listener
 * reads the same vote type to build a VoteMsg and passes it to the fragment. It then records the
 * chosen seat, so the next bind draws that seat in the cancel style. Subclasses only supply
 * getSeat, which maps list positions to seat numbers on their side.
 */
package qsbk.app.werewolf.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.widget.ShadowBlurView;
import qsbk.app.werewolf.widget.StrokeTextView;

/**
 * 游戏界面玩家头像列表Adapter.
 */
public abstract class PlayerSeatAdapter extends SelectableAdapter<Player> {
    /**
     * Held by reference and read on every bind. A key is a seat that has voted and its value is
     * the seat it chose. A value of 0 is ignored both by the kill text and by the wolfskin count.
     */
    private final Map<Integer, Integer> mVoteMap;
    private final int mLayoutId;
    /**
     * Only stored and returned here; -1 is the cleared value.
     */
    private int mSelectItem = -1;
    /**
     * Seat of the player who is speaking, or -1 when nobody is. Starting a vote or setting a
     * selection resets it.
     */
    private int mSpeakingNumber = -1;
    protected final RoomFragment mFragment;
    private boolean mHideRole;
    private boolean mHideOffline;

    /**
     * Static, so the left and right adapters share it. It holds the seat picked in the current
     * action, which is drawn in the cancel style on whichever side shows it. 0 means no pick.
     */
    private static int mLastVoteNumber;
    /**
     * Static like mLastVoteNumber. Vote type 53, which builds a guard-protect message, refuses
     * this seat both in its label and on click.
     */
    private static int mLastGuardNumber;
    /**
     * Current action type. At 0 or below no action labels show, and taps only reach
     * doAvatarClicked.
     */
    private int mVoteType;

    /**
     * 左边玩家:1号在最上面.
     * 右边玩家:1号在最下面.
     */
    public PlayerSeatAdapter(RoomFragment fragment, int layoutId, List<Player> datas, Map<Integer, Integer> voteMap) {
        super(fragment.getContext(), layoutId, datas);
        mFragment = fragment;
        mLayoutId = layoutId;
        mVoteMap = voteMap;
        // Building either adapter clears the shared guard seat for both sides.
        mLastGuardNumber = 0;
    }

    @Override
    protected void convert(ViewHolder holder, final Player player, final int position) {
        final int seat = getSeat(position);
        TextView tvSeat = (TextView) holder.getView(R.id.tv_number);
        ImageView ivRole = (ImageView) holder.getView(R.id.iv_role);
        ImageView ivRoleChoosed = (ImageView) holder.getView(R.id.iv_role_choosed);
        TextView tvLabel = (TextView) holder.getView(R.id.tv_label);
        SimpleDraweeView ivAvatar = (SimpleDraweeView) holder.getView(R.id.avatar);
        ImageView ivSheriff = (ImageView) holder.getView(R.id.iv_sheriff);
        ImageView ivDead = (ImageView) holder.getView(R.id.iv_dead);
        ImageView ivDeathType = (ImageView) holder.getView(R.id.iv_death_type);
        ImageView ivOffline = (ImageView) holder.getView(R.id.iv_offline);
        ShadowBlurView ivSpeaking = (ShadowBlurView) holder.getView(R.id.iv_speaking);
        ShadowBlurView ivVoted = (ShadowBlurView) holder.getView(R.id.checkbox);
        ImageView ivBubble = (ImageView) holder.getView(R.id.bubble);
        TextView text = (TextView) holder.getView(R.id.text);
        text.setTypeface(FontCache.getMFTongXinFont());
        StrokeTextView tv_action = (StrokeTextView) holder.getView(R.id.tv_action);
        LinearLayout wolfskin_lay = (LinearLayout) holder.getView(R.id.ll_wolfskin);

        ImageView ivLoverMark = (ImageView) holder.getView(R.id.iv_lover_mark);
        ImageView ivBeGiftedMark = (ImageView) holder.getView(R.id.iv_be_gifted_mark);
        ImageView ivWaterMark = (ImageView) holder.getView(R.id.iv_silver_water_mark);
        tvSeat.setTypeface(FontCache.getBloggerSanBoldFont());

        //seat
        tvSeat.setText(String.valueOf(seat));
        // Recycled views are reset first, because the branches below only set what applies to this
        // player.
        ivRole.setImageResource(0);
        ivRoleChoosed.setVisibility(View.GONE);
        if (player != null) {
            // The selected state marks the local player's own seat number.
            tvSeat.setSelected(player.isYou);
            tvSeat.setEnabled(true);

            ivLoverMark.setVisibility(player.isLover() ? View.VISIBLE : View.GONE);
            ivBeGiftedMark.setVisibility(player.isBeGifted() ? View.VISIBLE : View.GONE);
            ivWaterMark.setVisibility(player.isSilverWater ? View.VISIBLE : View.GONE);

            Player mPlayerMe = mFragment.mPlayerMe;
            // A number of 0 or below is treated as an empty seat: the else branch hides every
            // marker and loads an empty avatar.
            if (player.number > 0) {
                //role,根据身份, 头像上是否有
                ivRole.setImageResource(ThemeResources.getRoleResId(player.role, isLeftPlayers()));
                if (!TextUtils.isEmpty(player.roleChoosed)) {
                    ivRoleChoosed.setImageResource(ThemeResources.getRoleResId(player.roleChoosed, isLeftPlayers()));
                    ivRoleChoosed.setVisibility(View.VISIBLE);
                }
                // noNeedHideRole wins over the hide flag. Otherwise the role, chosen role, lover
                // and gifted marks hide when roles are hidden or while the local player is the
                // speaker.
                if (player.noNeedHideRole) {
                    ivRole.setVisibility(View.VISIBLE);
                } else if (mHideRole || mFragment.isMe(mSpeakingNumber)) {
                    ivRole.setVisibility(View.GONE);
                    ivRoleChoosed.setVisibility(View.GONE);

                    ivLoverMark.setVisibility(View.GONE);
                    ivBeGiftedMark.setVisibility(View.GONE);
                } else {
                    ivRole.setVisibility(View.VISIBLE);
                }

                //label, 头像下是否有
                RoleLabel label = mFragment.getRoleLabel(player.number);
                if (label != null) {
                    tvLabel.setText(label.label);
                    tvLabel.setSelected(player.dead);
                    tvLabel.setVisibility(View.VISIBLE);
                } else {
                    tvLabel.setVisibility(View.GONE);
                }

                // avatar, 头像是普通显示,还是描边显示,还是灰度显示
                String avatar = mFragment.getAvatar(player.number);
                // The own tile matches by seat number, or by a positive user id equal to the
                // player's, so a user id of 0 never matches. Example: me at seat 3 with user id 0,
                // player at seat 3 → own overlay.
                if ((mPlayerMe != null) &&
                        (mPlayerMe.number == player.number ||
                                (mPlayerMe.getUserId() > 0 && mPlayerMe.getUserId() == player.getUserId()))) {
                    loadAvatar(ivAvatar, avatar, ImageLoader.getInstance().getDialogMyAvatarOverlayDrawable());
                } else if (player.isDead()) {
                    loadAvatar(ivAvatar, avatar, ImageLoader.getInstance().getDialogDeadAvatarOverlayDrawable());
                } else {
                    loadAvatar(ivAvatar, avatar, ImageLoader.getInstance().getDialogAvatarOverlayDrawable());
                }
                // Clears any grey filter left by a dead player that used this recycled view
                // before.
                ivAvatar.setColorFilter(0);
                ivRole.setColorFilter(0);
                ivSheriff.setColorFilter(0);
                ivLoverMark.setColorFilter(0);
                ivRoleChoosed.setColorFilter(0);
                // dead, 头像死亡时,是否灰度显示等
                if (player.isDead()) {
                    // Saturation 0 makes the avatar, role, chosen role, sheriff and lover icons
                    // grey.
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
                    if (!TextUtils.isEmpty(player.roleChoosed)) {
                        ivRoleChoosed.setColorFilter(filter);
                    }
                    ivAvatar.setColorFilter(filter);
                    ivRole.setColorFilter(filter);
                    ivSheriff.setColorFilter(filter);
                    ivLoverMark.setColorFilter(filter);
                    ivDead.setVisibility(View.VISIBLE);
                    ivOffline.setVisibility(View.GONE);
                    tvSeat.setSelected(false);
                    tvSeat.setEnabled(false);
                    ivDeathType.setVisibility(View.VISIBLE);
                    // Only death type 1 has an icon; any other value hides it.
                    switch (player.deathType) {
                        case 1:
                            ivDeathType.setImageResource(R.drawable.ic_death_for_lover);
                            break;
                        default:
                            ivDeathType.setVisibility(View.GONE);
                            break;
                    }
                } else if (!mHideOffline && player.isOffline()) {
                    ivDead.setVisibility(View.GONE);
                    ivOffline.setVisibility(View.VISIBLE);
                    ivDeathType.setVisibility(View.GONE);
                } else {
                    ivOffline.setVisibility(View.GONE);
                    ivDead.setVisibility(View.GONE);
                    ivDeathType.setVisibility(View.GONE);
                }

                //sheriff
                ivSheriff.setVisibility(View.VISIBLE);
                if (player.isSheriff()) {
                    ivSheriff.setSelected(false);
                } else if (player.isRunForSheriff()) {
                    ivSheriff.setSelected(true);
                } else {
                    ivSheriff.setVisibility(View.GONE);
                }
            } else {
                ImageLoader.getInstance().loadAvatar(ivAvatar, "");
                tvLabel.setVisibility(View.GONE);
                ivDeathType.setVisibility(View.GONE);
                ivOffline.setVisibility(View.GONE);
                ivDead.setVisibility(View.GONE);
                ivRole.setVisibility(View.GONE);
                ivSheriff.setVisibility(View.GONE);
            }

            // The seat is speaking when it equals mSpeakingNumber or when the player has
            // voiceSpeaking set. The text slot has a priority order: the bubble first, then the
            // vote text, then the role name.
            boolean isSpeaking = seat == mSpeakingNumber || player.voiceSpeaking;
            ivSpeaking.setVisibility(View.GONE);
            ivBubble.setBackgroundDrawable(null);
            ivBubble.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
            if (isSpeaking) {
                // The cast only holds if both bubble backgrounds are frame animations. Calling
                // stop before start restarts the animation from its first frame.
                ivBubble.setBackgroundResource(isLeftPlayers() ? R.drawable.bg_bubble_left : R.drawable.bg_bubble_right);
                AnimationDrawable frameAnim = (AnimationDrawable) ivBubble.getBackground();
                frameAnim.stop();
                ivSpeaking.setVisibility(View.VISIBLE);
                ivBubble.setVisibility(View.VISIBLE);
                frameAnim.start();
            } else if (isVoted(player.number) && mVoteMap.get(player.number) > 0) {
                text.setVisibility(View.VISIBLE);
                text.setText("杀" + String.valueOf(mVoteMap.get(player.number)));
            } else if (!mHideRole && !isSpeaking && !TextUtils.isEmpty(player.role) && (mFragment.getNight() == 1) && mHideOffline) {
                String roleName = GameRoleAreaUtils.getRoleName(player.role);
                if (!TextUtils.isEmpty(player.roleChoosed)) {
                    roleName = GameRoleAreaUtils.getRoleName(player.roleChoosed);
                }
                text.setText(roleName);
                text.setVisibility(TextUtils.isEmpty(roleName) ? View.GONE : View.VISIBLE);
            }

            tv_action.setText("");
            // Also true when the fragment or the local player is missing. In that case only types
            // 22, 90 and 62 can put labels on targets.
            final boolean selfIsDead = (mFragment != null && mFragment.mPlayerMe != null && !mFragment.mPlayerMe.isDead()) ? false : true;
            // Labels only go on living targets, and vote types not listed leave the text empty.
            if (mVoteType > 0 && !player.isDead()) {
                if (selfIsDead) {
                    switch (mVoteType) {
                        case 22:
                        case 90:
                            tv_action.setText("枪杀");
                            break;
                        case 62:
                            tv_action.setText("移交");
                            break;
                    }
                } else {
                    switch (mVoteType) {
                        case 18:
                        case 89:
                            // The local player's own tile gets no label in these types.
                            if (mPlayerMe != null && mPlayerMe.number != player.number) {
                                tv_action.setText("毒杀");
                            }
                            break;
                        case 20:
                        case 81:
                            tv_action.setText("猎杀");
                            break;
                        case 21:
                        case 88:
                            if (mPlayerMe != null && mPlayerMe.number != player.number) {
                                tv_action.setText("查验");
                            }
                            break;
                        case 53:
                            // Skips the seat held in mLastGuardNumber.
                            if (mLastGuardNumber != player.number) {
                                tv_action.setText("守护");
                            }
                            break;
                        case 57:
                            // Labels only candidates (isRunForSheriff). The local player must be
                            // null or have isRunForSheriffVote set.
                            if ((mPlayerMe != null && !mPlayerMe.isRunForSheriffVote()) || !player.isRunForSheriff()) {
                                break;
                            }
                            tv_action.setText("投票");
                            break;
                        case 84:
                            if (mPlayerMe != null && mPlayerMe.number != player.number) {
                                tv_action.setText("送礼");
                            }
                            break;
                        case 132:
                            if (mPlayerMe != null) {
                                tv_action.setText("选择");
                            }
                            break;
                        case 25:
                            // Labels a target when the local player is null or has vote set.
                            // During a draw revote (mDayDrawVote), players with vote set get no
                            // label.
                            if (((mPlayerMe == null) || mPlayerMe.vote) && !(mFragment.mDayDrawVote && player.vote)) {
                                tv_action.setText("投票");
                            }
                            break;
                    }
                }
            }
            // Visibility is decided from the label text set above.
            tv_action.setVisibility(tv_action.getText().length() > 0 ? View.VISIBLE : View.GONE);
            // Only the tile whose seat equals mLastVoteNumber gets the cancel background, the
            // second stroke colour and the voted check. Empty seats never get it, so a
            // mLastVoteNumber of 0 highlights nothing.
            if (mLastVoteNumber != player.number || player.number <= 0) {
                tv_action.setBackgroundResource(R.drawable.room_player_action);
                tv_action.setStrokeColor(-4104685);
                ivVoted.setVisibility(View.GONE);
            } else {
                // In vote type 132, a player with isLoverSelected shows "选定" instead of "取消".
                if (mVoteType == 132 && player.isLoverSelected) {
                    tv_action.setText("选定");
                    tv_action.setBackgroundResource(R.drawable.room_player_cancel);
                    tv_action.setStrokeColor(-6416087);
                    ivVoted.setVisibility(View.VISIBLE);
                } else {
                    tv_action.setText("取消");
                    tv_action.setBackgroundResource(R.drawable.room_player_cancel);
                    tv_action.setStrokeColor(-6416087);
                    ivVoted.setVisibility(View.VISIBLE);
                }
            }
            showWolfskin(wolfskin_lay, player.number);
            // The listener is set again on every bind. It reads mDatas, mVoteType and the fragment
            // at click time, so the player bound last does not matter.
            setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                    if (mFragment != null) {

                        Player selfPlayer = mFragment.mPlayerMe;
                        Player targetPlayer = null;
                        // A position past the end of the list leaves targetPlayer null, so no
                        // message is built.
                        if (mDatas.size() > position) {
                            targetPlayer = mDatas.get(position);
                        }
                        VoteMsg msg = null;
                        // No message is built for a dead target, a missing local player or an
                        // inactive vote type.
                        if (selfPlayer != null && targetPlayer != null && mVoteType > 0 && !targetPlayer.isDead()) {

                            // Types 22, 90 and 62 work even when the local player is dead. Type
                            // 61, or a dead local player, goes straight to the avatar click.
                            if ((mVoteType == 22) || (mVoteType == 90)) {
                                msg = VoteMsg.createHunterKillMessage(targetPlayer.number);
                            } else if (mVoteType == 62) {
                                msg = VoteMsg.createSheriffHandleBadgeVoteToMessage(targetPlayer.number);
                            } else if (mVoteType != 61 && !selfPlayer.isDead()) {
                                // Type 25 rules: only players with vote set may vote; during a
                                // draw revote a target with vote set is refused; two lovers cannot
                                // vote for each other.
                                if (mVoteType == 25) {
                                    if (selfPlayer.vote) {
                                        if (mFragment.mDayDrawVote && targetPlayer.vote) {
                                            ToastUtils.show("只能对平票玩家投票");
                                        } else {
                                            int number = targetPlayer.number;
                                            // Tapping the seat already chosen sends 0 instead of
                                            // the seat. For example, picking 5 and then tapping 5
                                            // again sends 0.
                                            if (mLastVoteNumber == targetPlayer.number) {
                                                number = 0;
                                            }
                                            if (selfPlayer.isLover && targetPlayer.isLover && targetPlayer.number != selfPlayer.number) {
                                                ToastUtils.show("情侣不能互投");
                                                // Returns without the button sound and without
                                                // calling doAvatarClicked.
                                                return;
                                            } else {
                                                msg = VoteMsg.createVoteKillMessage(number);
                                            }
                                        }
                                    } else {
                                        ToastUtils.show("平票玩家不能投票");
                                    }
                                } else if ((mVoteType == 20) || (mVoteType == 81)) {
                                    int number = targetPlayer.number;
                                    // Same toggle: a second tap on the chosen seat sends 0.
                                    if (mLastVoteNumber == targetPlayer.number) {
                                        number = 0;
                                    }
                                    msg = VoteMsg.createWolfKillMessage(number);
                                } else if ((mVoteType == 21) || (mVoteType == 88)) {
                                    if (selfPlayer.number != targetPlayer.number) {
                                        msg = VoteMsg.createSeerCheckMessage(targetPlayer.number);
                                    } else {
                                        ToastUtils.show("不能查验自己哦~");
                                    }
                                } else if ((mVoteType == 18) || (mVoteType == 89)) {
                                    if (selfPlayer.number != targetPlayer.number) {
                                        msg = VoteMsg.createDoctorKillMessage(targetPlayer.number);
                                    } else {
                                        ToastUtils.show("不能毒杀自己哦~");
                                    }
                                } else if (mVoteType == 53) {
                                    if (mLastGuardNumber != targetPlayer.number) {
                                        int number = targetPlayer.number;
                                        if (mLastVoteNumber == targetPlayer.number) {
                                            number = 0;
                                        }
                                        // mLastVoteNumber is set here and again from msg.number
                                        // below.
                                        mLastVoteNumber = number;
                                        msg = VoteMsg.createGuardProtectMessage(mLastVoteNumber);
                                    } else {
                                        ToastUtils.show("不能连续两晚守护同一人");
                                    }
                                } else if (mVoteType == 57) {
                                    // Candidates cannot vote, and neither can a player whose
                                    // isRunForSheriffVote is false. A target that is not a
                                    // candidate builds no message.
                                    if (selfPlayer.isRunForSheriff()) {
                                        ToastUtils.show("你已参选，不能投票");
                                    } else if (!selfPlayer.isRunForSheriffVote()) {
                                        ToastUtils.show("你已退水，不能投票");
                                    } else if (selfPlayer.isRunForSheriffVote() && targetPlayer.isRunForSheriff()) {
                                        int number = targetPlayer.number;
                                        if (mLastVoteNumber == targetPlayer.number) {
                                            number = 0;
                                        }
                                        msg = VoteMsg.createRunForSheriffVoteToMessage(number);
                                    }
                                } else if (mVoteType == 84) {
                                    // The gift must be picked first in the fragment's status
                                    // adapter; an empty id only shows a hint.
                                    String propId = mFragment.mStatusAdapter.getSelectedStatus();
                                    if (TextUtils.isEmpty(propId)) {
                                        ToastUtils.show("请先选择要赠送的礼物");
                                    } else {
                                        msg = VoteMsg.createBlackMarketeerVoteToMessage(targetPlayer.number, propId);
                                    }
                                } else if (mVoteType == 132) {
                                    // Taps on players that are already selected are ignored.
                                    // Otherwise a map event of type 133 carrying the player is
                                    // posted and the player is marked as the last pick. msg stays
                                    // null, so the step below plays the sound and returns.
                                    if (targetPlayer.isLoverSelected) {
                                        return;
                                    }
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("type", 133);
                                    map.put("player", targetPlayer);
                                    EventBus.getDefault().post(map);
                                    mLastVoteNumber = targetPlayer.number;
                                }
                                // Every branch here that built no message ends at this point: the
                                // button sound plays and doAvatarClicked is skipped.
                                if (msg == null) {
                                    WerewolfMusicManager.getInstance().playButtonPressMusic();
                                    return;
                                }
                            }

                            if (msg != null) {
                                // Remembers the number that was sent, so the next bind draws that
                                // seat in the cancel style.
                                mLastVoteNumber = msg.number;
                                mFragment.doRoleAction(msg);
                            }
                        }
                        // The fragment still gets the avatar click when no action is active, when
                        // there is no target, or when the target is alive. Dead targets during an
                        // action are ignored.
                        if (mVoteType <= 0 || targetPlayer == null || !targetPlayer.isDead()) {
                            mFragment.doAvatarClicked(getSeat(position), mVoteType);
                        }
                    }
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                    return false;
                }
            });
        } else {
            //set default empty avatar
            loadAvatar(ivAvatar, "", ImageLoader.getInstance().getDialogAvatarOverlayDrawable());
            // A null player gets every marker hidden, so a recycled view shows a bare seat.
            tvLabel.setVisibility(View.GONE);
            ivDeathType.setVisibility(View.GONE);
            ivVoted.setVisibility(View.GONE);
            ivOffline.setVisibility(View.GONE);
            ivDead.setVisibility(View.GONE);
            ivRole.setVisibility(View.GONE);
            ivSheriff.setVisibility(View.GONE);
            ivBubble.setVisibility(View.GONE);
            ivSpeaking.setVisibility(View.GONE);
            tv_action.setVisibility(View.GONE);
            wolfskin_lay.setVisibility(View.GONE);
        }
    }

    protected void loadAvatar(SimpleDraweeView avatarView, String avatar, Drawable placeholder) {
        // Every avatar gets the same transparent overlay; the placeholder convert chose (own, dead
        // or normal) is passed through as given.
        ImageLoader.getInstance().loadAvatar(avatarView, avatar, placeholder, ImageLoader.getInstance().getTransparentOverlayDrawable(), true, 0);
    }

    /**
     * Counts the vote-map values equal to this seat, skipping 0, then shows that many wolfskin
     * icons across the rows of wolfskin_lay. Example: values {3, 3, 5, 0} and seat 3 give a count
     * of 2.
     */
    public void showWolfskin(LinearLayout wolfskin_lay, int number) {
        int count = 0;
        if (!mVoteMap.isEmpty()) {
            for (int votedSeat : mVoteMap.values()) {
                if (votedSeat != 0 && number == votedSeat) {
                    count++;
                }
            }
        }
        if (count > 0) {
            wolfskin_lay.setVisibility(View.VISIBLE);
            if (isLeftPlayers()) {
                int slot = 0;
                for (int i = 0; i < wolfskin_lay.getChildCount(); i++) {
                    LinearLayout ll = (LinearLayout) wolfskin_lay.getChildAt(i);
                    for (int i2 = 0; i2 < ll.getChildCount(); i2++) {
                        // Slots below the count are visible, the slot right after the last visible
                        // one is GONE, and later slots are INVISIBLE. With a count of 2: slots 0
                        // and 1 show, slot 2 is gone, and slots 3 onward keep their space.
                        ll.getChildAt(i2).setVisibility(slot < count ? View.VISIBLE : (slot - 1 < 0 || slot - 1 >= count) ? View.INVISIBLE : View.GONE);
                        slot++;
                    }
                }
            } else {
                int slot = 0;
                // The right side walks the rows from last to first, so its icons start in the
                // bottom row.
                for (int j = wolfskin_lay.getChildCount() - 1; j >= 0; j--) {
                    LinearLayout ll = (LinearLayout) wolfskin_lay.getChildAt(j);
                    for (int j2 = 0; j2 < ll.getChildCount(); j2++) {
                        ll.getChildAt(j2).setVisibility(slot < count ? View.VISIBLE : (slot - 1 < 0 || slot - 1 >= count) ? View.INVISIBLE : View.GONE);
                        slot++;
                    }
                }
            }
        } else {
            wolfskin_lay.setVisibility(View.GONE);
        }
    }

    private boolean isVoted(int number) {
        return (mVoteMap != null) && mVoteMap.containsKey(number);
    }

    public int getSelectItem() {
        return mSelectItem;
    }

    /**
     * Also clears the speaking seat, without a redraw.
     */
    public void setSelectItem(int position) {
        mSpeakingNumber = -1;
        mSelectItem = position;
    }

    /**
     * Also clears the shared last pick, so no seat keeps the cancel style at the next redraw.
     */
    public void setLastGuardNumber(int lastGuardNumber) {
        mLastGuardNumber = lastGuardNumber;
        mLastVoteNumber = 0;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Starting a speaking turn ends any action: the vote type, the last pick and the vote map are
     * all cleared before the redraw.
     */
    public void setSpeaking(int number) {
        mVoteType = 0;
        mLastVoteNumber = 0;
        // This is the map given to the constructor, so the caller's map is emptied too.
        mVoteMap.clear();
        mSpeakingNumber = number;
        notifyDataSetChanged();
    }

    /**
     * Starts an action without redrawing, so callers must refresh the list themselves.
     */
    public void setVote(int voteType) {
        mVoteType = voteType;
        mSpeakingNumber = -1;
        mLastVoteNumber = 0;
    }

    public abstract int getSeat(int position);

    protected boolean isLeftPlayers() {
        // The side is known only by layout id, which LeftPlayerAdapter supplies.
        return mLayoutId == R.layout.item_left_players;
    }

    /**
     * Resets every mode field except the last guard seat and the two hide flags, then redraws.
     */
    public void clear() {
        mVoteType = 0;
        mSelectItem = -1;
        mSpeakingNumber = -1;
        mLastVoteNumber = 0;
        mVoteMap.clear();
        notifyDataSetChanged();
    }

    public void setHideRole(boolean hide) {
        mHideRole = hide;
    }

    public void setHideOffline(boolean hideOffline) {
        // Under the ranking theme the flag stays false, so offline icons keep showing and the
        // night-1 role-name text stays off.
        mHideOffline = hideOffline && !ThemeResources.isRankingTheme();
    }
}
