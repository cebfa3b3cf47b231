/*
 * Runs the team lobby panel of the room screen: a grid of up to twelve player slots, a start or
 * ready button and a push-to-talk voice button. Socket messages reach handleMessage, which
 * rebuilds the slot list from team snapshots or patches single players, then recomputes the button
 * through setStartGameBtnEnable. mGroupPlayers drives the adapter, and mPlayersMap indexes the
 * same Player objects by user id so that prepare, leave and voice events can find a player
 * quickly. Voice callbacks and touch events change speaking flags on those shared objects and
 * refresh the grid; bindView must run first because it wires the views, the adapter and the voice
 * callback.
 */
package qsbk.app.werewolf.ui.room.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.youme.voiceengine.YouMeCallBackInterface;
import com.youme.voiceengine.api;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.GroupPlayerAdapter;
import qsbk.app.werewolf.dialog.UserInfoDialog;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.CreateGroupMatchMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.PrivateRoomAgainMessage;
import qsbk.app.werewolf.model.PrivateRoomInfoMessage;
import qsbk.app.werewolf.model.PrivateRoomJoinMessage;
import qsbk.app.werewolf.model.PrivateRoomLeaveMessage;
import qsbk.app.werewolf.model.PrivateRoomPrepareMessage;
import qsbk.app.werewolf.model.PrivateRoomUser;
import qsbk.app.werewolf.model.Template;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.PingUtils;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.AnimateStrokeTextView;
import qsbk.app.werewolf.widget.SoundClickListener;

public class GroupRoomView extends BaseHelper {

    /**
     * Fixes both the slot count built by initGroupData and doGroupInfo and the cap on how many
     * users a snapshot may fill.
     */
    private static final int GROUP_MAX_SIZE = 12;//最大人数限制
    private TextView mGroupNumberView;
    private RecyclerView mGroupRecyclerView;
    private AnimateStrokeTextView mGroupVoiceBtn;
    private TextView mGroupStartBtn;
    private GroupPlayerAdapter mGroupAdapter;
    /**
     * Always padded with null entries, so its size stays at the slot count; a blank Player marks
     * the invite cell.
     */
    private List<Player> mGroupPlayers = new ArrayList<>(); //所有参与组队的玩家
    private boolean mVoiceInRoom = false;//记录语音是否进入了房间
    /**
     * Keys are the user id as a decimal string, the same form the voice engine uses for user ids;
     * it holds only real members, so its size is the team head count.
     */
    private Map<String, Player> mPlayersMap = new HashMap<>();//可以根据玩家id查找玩家
    /**
     * Keyed by the int user id; it survives doGroupInfo rebuilding the Player objects, so a fresh
     * snapshot keeps showing who is talking.
     */
    private SparseBooleanArray mSpeakingArray = new SparseBooleanArray();//用来保存正在说话的人
    /**
     * True from a 1022 message until any message of another type other than 1015 arrives.
     */
    private boolean matching = false;

    public GroupRoomView(RoomIndexActivity activity) {
        super(activity);
    }

    /**
     * With homeMatchType 2 the user rejoins an existing team (or a private room, when the activity
     * state is "private") and enters voice one second later; any other type creates a team only
     * when the activity has no group id yet.
     */
    public void bindView(View view ,int homeMatchType) {
        super.bindView(view);
        mGroupNumberView = $(R.id.group_number);
        mGroupRecyclerView = $(R.id.group_players);
        mGroupVoiceBtn = $(R.id.group_voice);
        mGroupStartBtn = $(R.id.group_start);
        initGroupData();
        showView();
        if (homeMatchType == 2) {
            if (mActivity != null && TextUtils.equals(mActivity.getState(),"private")) {//私人房间重新加入
                joinPrivate();
            } else {
                joinGroup();
            }
            //延迟进入语音房间
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Leaving before joining drops any stale conference membership before the
                    // group id is used as the voice room.
                    leaveVoiceChat();
                    joinVoiceChat();
                }
            }, 1000);
        } else {
            if(mActivity.getGroupId() == 0) {
                createGroup();//还没有队伍时创建队伍
            }
        }
    }

    @Override
    public void handleMessage(BaseMessage message) {
        Logger.d("websocket", "match websocket handle group message " + message.type);
        // Team info (1015) can arrive during matching without ending it, while every other message
        // type clears the flag before the switch handles it.
        if (message.type != 1015) {
            matching = false ;
        }
        switch (message.type) {
            case 1015: //队伍信息
                PrivateRoomInfoMessage infoMessage = (PrivateRoomInfoMessage) message;
                doGroupInfo(infoMessage);
                break;
            case 1022: //开始匹配
                matching = true ;
                //开始匹配，普通非房主无法取消
                if (!mActivity.isGroupMaster()) {
                    mGroupStartBtn.setVisibility(View.GONE);
                }
                break;
            case 1036: //玩家离开
                PrivateRoomLeaveMessage leaveMessage = (PrivateRoomLeaveMessage) message;
                doKickOut(leaveMessage);
                break;
            case 1024: //有人未准备，携带最新的队伍信息
                if(!mActivity.isGroupMaster()) {
                    mGroupStartBtn.setVisibility(View.VISIBLE);
                }
                PrivateRoomInfoMessage infoMessageNPre = (PrivateRoomInfoMessage) message;
                doGroupInfo(infoMessageNPre);
                // Falls back to slot 0 when everyone is ready, so some player is always named in
                // the toast.
                Player player = getFistNotPreparePlayer();
                if (player != null && mActivity.getPlayerMe() != null) {
                    if(player.getUserId() == mActivity.getPlayerMe().getUserId()){
                        // A positive room id selects the not-ready wording, otherwise the
                        // cancelled-matching wording; the room id is then reset to 0, so a second
                        // 1024 in a row uses the cancel wording.
                        ToastUtils.show(mActivity.getRoomId() > 0 ? "您未准备" : "您取消了匹配");
                    } else {
                        ToastUtils.show(player.getUserName() + (mActivity.getRoomId() > 0 ? "未准备" : "取消了匹配"));
                    }
                }
                mActivity.setRoomId(0);
                break;
            case 1005:
            case 1017:
                mGroupStartBtn.setVisibility(View.VISIBLE);
                break;
            case 1020: //玩家准备状态变化
                PrivateRoomPrepareMessage prepareMessage = (PrivateRoomPrepareMessage) message;
                doUpdatePrepareStatus(prepareMessage);
                break;
        }
    }

    /**
     * 获得第一个未准备的人
     * */
    private Player getFistNotPreparePlayer() {
        // Returns null only for an empty list; otherwise it returns the first non-null player
        // whose isPrepared() is false.
        if (mGroupPlayers == null || mGroupPlayers.isEmpty()) return null;
        for (Player player : mGroupPlayers) {
            if (player != null && !player.isPrepared()) return player;
        }
        //找不到时返回第一个
        return mGroupPlayers.get(0);
    }

    /**
     * Removes the leaving user's slot and appends a null, so later players and the invite cell
     * shift one slot left and the list keeps its twelve entries.
     */
    private void doKickOut(PrivateRoomLeaveMessage message) {
        for (int i = 0; i < mGroupPlayers.size(); i++) {
            if (mGroupPlayers.get(i) != null) {
                if (mGroupPlayers.get(i).getUserId() == message.uid) {
                    mGroupPlayers.remove(i);
                    mPlayersMap.remove(String.valueOf(message.uid));
                    mGroupPlayers.add(null);
                    if (mGroupAdapter != null) mGroupAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * 根据队伍信息刷新
     * */
    private void doGroupInfo(PrivateRoomInfoMessage message) {
        // The snapshot's room id becomes the group id, which joinVoiceChat and leaveVoiceChat then
        // use as the voice conference id.
        mActivity.setGroupId(message.roomId);
        mGroupNumberView.setText("队伍号：" + message.roomId);
        if (!TextUtils.isEmpty(message.area)) {
            mActivity.setArea(message.area);
        }
        // Both containers are rebuilt from scratch, so players missing from the snapshot drop out
        // of the grid and the map.
        if (mGroupPlayers == null) mGroupPlayers = new ArrayList<>();
        else mGroupPlayers.clear();
        mPlayersMap.clear();

        for (int i = 0; i < GROUP_MAX_SIZE; i++) {
            mGroupPlayers.add(null);
        }

        Template template = message.template;
        String avatar = template != null ? template.avatar : null;
        int size = message.users.size();
        // Users beyond twelve are ignored; for example 14 users fill slots 0 to 11 and no invite
        // cell is added.
        for (int i = 0; i < size && i < GROUP_MAX_SIZE; i++) {
            PrivateRoomUser user = message.users.get(i);
            // The team's template avatar is combined with the user's avatar through ImageLoader
            // before conversion, so converted players carry the formatted value.
            user.avatar = ImageLoader.formatAvatar(avatar, user.avatar);
            Player player = user.convert();
            // Restores the last known speaking state from mSpeakingArray because the Player object
            // is new.
            player.voiceSpeaking = mSpeakingArray.get((int) player.getUserId(), false);
            mGroupPlayers.set(i, player);
            //将用户加入到缓存中，便于快速查找用户
            mPlayersMap.put(player.getUserId() + "", player);
            //记录自己
            if (player.isYou || AccountManager.getInstance().getUserId() == player.getUserId()) {
                mActivity.setPlayerMe(player);
            }
        }

        //不满就要添加一个空的
        if (size < GROUP_MAX_SIZE) mGroupPlayers.set(size, new Player());
        mGroupAdapter.notifyDataSetChanged();

        // Passing true also resets a non-master's ready button from the new snapshot.
        setStartGameBtnEnable(true);
        // Every snapshot that arrives before the voice room is entered tries to join again.
        if(!mVoiceInRoom) {
            joinVoiceChat();
        }
    }

    /**
     * 更新某个玩家是否已经准备
     * */
    private void doUpdatePrepareStatus(PrivateRoomPrepareMessage message) {
        // An unknown uid still refreshes the grid and the button below, but changes no player.
        Player player = mPlayersMap.get(message.uid + "");
        if (player != null){
            player.prepare = message.prepare == 1; //是否准备
            // Only a non-master viewing their own change gets the button flipped here; a master's
            // button is recomputed by the call below.
            if (mActivity.getPlayerMe() != null && player.getUserId() == mActivity.getPlayerMe().getUserId() && !mActivity.getPlayerMe().isMaster()){
                mGroupStartBtn.setSelected(player.prepare);
                mGroupStartBtn.setText(mGroupStartBtn.isSelected() ? "取消准备" : "准备");
            }
        }
        mGroupAdapter.notifyDataSetChanged();
        // False keeps a non-master's button as it is; for the master it recomputes whether anyone
        // is unready.
        setStartGameBtnEnable(false);
    }

    /**
     * 设置开始游戏按钮状态，非房主改变准备/取消准备按钮文字
     * @param needChangePrepare 非房主时是否需要重新设置准备按钮
     * */
    private void setStartGameBtnEnable(boolean needChangePrepare) {
        // The master gets one yellow background and other members the other, so the two button
        // roles look different.
        mGroupStartBtn.setBackgroundResource(mActivity != null && mActivity.isGroupMaster() ? R.drawable.btn_yellow : R.drawable.bg_btn_yellow);
        if (mActivity != null && mActivity.isGroupMaster()) {
            //没有在匹配中
            if (!isMatching()) {
                mGroupStartBtn.setVisibility(View.VISIBLE);
                mGroupStartBtn.setText("开始游戏");
                // A fresh listener is set on each call and replaces the previous one, so the
                // checks below always read the current state at click time.
                mGroupStartBtn.setOnClickListener(new SoundClickListener() {
                    @Override
                    public void onClicked(View v) {
                        //正在匹配的不能点击
                        if (matching) {
                            ToastUtils.show("正在匹配中");
                            return;
                        }
                        //未准备不能开始游戏
                        if (v.isSelected()) {
                            ToastUtils.show("队友未准备");
                            return;
                        }

                        // An empty area or either of the two listed area codes is refused, and the
                        // master is asked to pick a board type first.
                        if (TextUtils.isEmpty(mActivity.getArea()) || TextUtils.equals(mActivity.getArea(),"C") ||TextUtils.equals(mActivity.getArea(),"SG")) {
                            ToastUtils.show("请选择板子类型");
                            mActivity.hideFriendLayout();
                            return;
                        }
                        //判断人数是不是符合人数类型， 例如7人板要求人数7人，
                        int curr = mPlayersMap.size();
                        int required = GameConfigCache.getInstance().getSizeByCode(mActivity.getArea());
                        // A private board needs the team size to equal the board size, for example
                        // 7 of 7; random matching accepts any size up to it, such as 5 for a
                        // 7-player board.
                        if (mActivity.isPrivateArea()){
                            if (curr > required){
                                ToastUtils.show("队伍人数超过板子限制");
                            } else if (curr == required){
                                mActivity.startPrivateRoom();
                            } else {
                                ToastUtils.show(String.format("队伍人数需要%s人", required));
                            }
                        } else {//随机匹配
                            if (curr > required) {
                                ToastUtils.show("队伍人数超过板子限制");
                            } else {
                                mActivity.pingAndStartMatch();
                                mActivity.showMatchLayout();
                                mGroupStartBtn.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // True when any real player (user id above 0) is not prepared; the button's
                // selected state then blocks the start.
                boolean enableStart = false;
                for (int i = 0; i < mGroupPlayers.size(); i++) {
                    Player player = mGroupPlayers.get(i);
                    if (player != null && player.getUserId() > 0 && !player.isPrepared()) {
                        enableStart = true;
                        break;
                    }
                }

                mGroupStartBtn.setSelected(enableStart);
            } else {
                mGroupStartBtn.setVisibility(View.GONE);
            }
        } else {
            if (needChangePrepare) {
                mGroupStartBtn.setVisibility(View.VISIBLE);
                // With no activity or no known local player the button shows the cancel-ready
                // state.
                if (mActivity == null || mActivity.getPlayerMe() == null || mActivity.getPlayerMe().isPrepared()) {
                    mGroupStartBtn.setText("取消准备");
                    mGroupStartBtn.setSelected(true);
                } else {
                    mGroupStartBtn.setText("准备");
                    mGroupStartBtn.setSelected(false);
                }
                mGroupStartBtn.setOnClickListener(new SoundClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // Selected means the user is currently ready, so the click sends 1019;
                        // otherwise it sends 1018.
                        if (v.isSelected()) { //如果准备了，就点了之后就是取消准备
                            LogicalSocketClient.getInstance().sendMessage(BaseMessage.create(1019));
                        } else {
                            LogicalSocketClient.getInstance().sendMessage(BaseMessage.create(1018));
                        }
                    }
                });
            }
        }
    }

    /**
     * 初始化列表数据
     * */
    private void initGroupData() {
        mGroupPlayers.clear();
        // A blank Player in slot 0 lets the user invite friends before any team info arrives.
        mGroupPlayers.add(new Player());

        // Slot 0 starts as the invite cell.
        for(int i = 1 ; i < GROUP_MAX_SIZE ; i++) {
            mGroupPlayers.add(null);
        }

        mGroupAdapter = new GroupPlayerAdapter(mActivity, mGroupPlayers, GROUP_MAX_SIZE);
        mGroupAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Guards against a position outside the list; null slots ignore clicks.
                if (mGroupPlayers.size() > position) {
                    Player player = mGroupPlayers.get(position);
                    if (player != null) {
                        // Real members open a profile dialog; a blank player with no positive id
                        // acts as the invite cell.
                        if (player.getUserId() > 0) {
                            new UserInfoDialog(mActivity, player).show();
                        } else {
                            //匹配的时候不能邀请
                            if (isMatching()){
                                ToastUtils.show("正在匹配，无法邀请好友");
                            } else {
                                if (mActivity != null) {
                                    mActivity.showFriendLayout();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        // Six columns put the twelve slots into two rows.
        mGroupRecyclerView.setLayoutManager(new GridLayoutManager(mActivity, 6)); //每行6个
        mGroupRecyclerView.setAdapter(mGroupAdapter);

        // The voice callback is registered once here, before any join, so the first conference
        // events are not missed.
        setVoiceChatListener();
    }

    //创建群组
    private void createGroup() {
        // Each of the three team requests reconnects the socket if needed, then sends its message
        // only from the runnable passed to pingAndStartGroup, together with the current ping
        // value.
        if (!LogicalSocketClient.getInstance().isConnected()) {
            LogicalSocketClient.getInstance().connect();
        }
        mActivity.pingAndStartGroup("正在创建队伍...", new Runnable() {
            @Override
            public void run() {
                LogicalSocketClient.getInstance().sendMessage(CreateGroupMatchMessage.create(mActivity.getArea(), PingUtils.getInstance().getPingValue()));
            }
        });
    }

    //加入群组
    private void joinGroup() {
        if (!LogicalSocketClient.getInstance().isConnected()) {
            LogicalSocketClient.getInstance().connect();
        }
        mActivity.pingAndStartGroup("正在加入队伍...", new Runnable() {
            @Override
            public void run() {
                LogicalSocketClient.getInstance().sendMessage(PrivateRoomJoinMessage.create(mActivity.getGroupId(), PingUtils.getInstance().getPingValue()));
            }
        });
    }

    //私人房间重新加入群组
    private void joinPrivate() {
        if (!LogicalSocketClient.getInstance().isConnected()) {
            LogicalSocketClient.getInstance().connect();
        }
        mActivity.pingAndStartGroup("正在加入队伍...", new Runnable() {
            @Override
            public void run() {
                PrivateRoomAgainMessage privateRoomAgainMessage = new PrivateRoomAgainMessage();
                privateRoomAgainMessage.uid = (int) AccountManager.getInstance().getUserId();
                privateRoomAgainMessage.roomId = mActivity.getRoomId();
                // Keeps the current area when it is a private one; otherwise the first private
                // area from the config cache is used.
                privateRoomAgainMessage.area = mActivity.isPrivateArea() ? mActivity.getArea() : GameConfigCache.getInstance().getFirstPrivateArea();
                LogicalSocketClient.getInstance().sendMessage(privateRoomAgainMessage);
            }
        });
    }

    @Override
    public void showView() {
        mRootView.setVisibility(View.VISIBLE);
        // Slides the panel up from 246 dp below its place to its rest position over 300 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mRootView, "translationY", AppHelper.dp2Int(246), 0);
        anim.setDuration(300);
        anim.start();
    }

    @Override
    public void hideView() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(mRootView, "translationY", 0, AppHelper.dp2Int(246));
        anim.setDuration(300);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding waits for the slide-down to finish, so the panel stays visible while it
                // animates.
                mRootView.setVisibility(View.GONE);
            }
        });

        anim.start();
    }

    private void setVoiceChatListener() {
        YouMeCallBackInterface callBackInterface = new YouMeCallBackInterface() {
            @Override
            public void onInitEvent(int event, int errorCode) {
                if (event == 0) {
                    Logger.d("YoumeAndroid", "初始化成功");
                }
                else {
                    Logger.e("YoumeAndroid", "初始化失败, error code:" + errorCode);
                }
            }

            @Override
            public void onCallEvent(int event, int errorCode) {
                if (event == 3) {
                    Logger.d("YoumeAndroid", "进入房间成功");
                    // Events 3 and 5 set the in-room flag, and any event other than 8 clears it,
                    // which makes the touch handler and doGroupInfo join again.
                    mVoiceInRoom = true;
                } else if (event == 6) {
                    Logger.e("YoumeAndroid", "进入房间失败, error code:" + errorCode);
                    mVoiceInRoom = false;
                    ToastUtils.show("语音引擎初始化失败！");
                } else if (event == 5) {
                    Logger.d("YoumeAndroid", "离开房间成功, error code:" + errorCode);
                    mVoiceInRoom = false;
                } else if (event == 8) {
                    Logger.d("YoumeAndroid", "背景音乐播放结束, error code:" + errorCode);
                } else {
                    Logger.e("YoumeAndroid", "其他事件类型" + event + ", error code:" + errorCode);
                    mVoiceInRoom = false;
                }
            }

            @Override
            public void OnRequestRestApi(String param) {

            }

            @Override
            public void OnCommonEventStatus(int event, String userID, int status) {
                switch (event) {
                    case 0:
                        // Mic on or off for a user drives that player's speaking indicator; the
                        // other event types are only logged.
                        Logger.d("q", userID + ":麦克风 " + (status == 0 ? "开" : "关"));
                        showPlayerVoiceSpeaking(userID, status == 0);
                        break;
                    case 1:
                        Logger.d("YoumeAndroid", userID + ":扬声器 " + (status == 0 ? "开" : "关"));
                        break;
                    case 2:
                        Logger.d("YoumeAndroid", "我被" + userID + (status == 0 ? "开" : "关") + "麦克风");
                        break;
                    case 3:
                        Logger.d("YoumeAndroid", "我被" + userID + (status == 0 ? "开" : "关") + "扬声器");
                        break;
                    case 4:
                        Logger.d("YoumeAndroid", "我被" + userID + (status == 0 ? "取消" : "") + "屏蔽 ");
                        break;
                    case 5:
                        Logger.d("YoumeAndroid", userID + ":麦克风 others " + (status == 0 ? "开" : "关"));
                        break;
                    case 6:
                        Logger.d("YoumeAndroid", userID + ":麦克风 音量" + status);
                        break;
                }
            }

            @Override
            public void OnMemberChangeMsg(String[] userIDs) {
                Logger.d("YoumeAndroid", "会议成员有：");
                for (int i = 0; i < userIDs.length; i++) {
                    Logger.d("YoumeAndroid", userIDs[i]);
                }
                //不在会议成员中的玩家取消说话状态
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayersMap != null) {
                            // sort string array to enable binary search
                            Arrays.sort(userIDs);
                            for (String userId : mPlayersMap.keySet()) {
                                Player player = mPlayersMap.get(userId);
                                if (player != null && player.voiceSpeaking) {
                                    player.voiceSpeaking = Arrays.binarySearch(userIDs, userId) >= 0;
                                }
                            }
                            mGroupAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };
        //设置语音回调
        api.SetCallback(callBackInterface);
        //麦克风音量回调设置
        api.setMicLevelCallback(100);
        api.setVolume(100);
        api.setServerRegion(0);
    }

    private void joinVoiceChat() {
        //点击使用语音回调
        mGroupVoiceBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.d("YoumeAndroid", "onTouch " + event.getAction());
                // Press unmutes only when in the voice room; otherwise it leaves and rejoins, so
                // the first press after a failure only reconnects.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mGroupVoiceBtn.tryDown();//添加动画
                    if (mVoiceInRoom) {
                        api.setMicrophoneMute(false);
                        if (mActivity.getPlayerMe() != null) {
                            showPlayerVoiceSpeaking(mActivity.getPlayerMe().getUserId() + "", true);
                        }
                    } else {
                        leaveVoiceChat();
                        joinVoiceChat();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mGroupVoiceBtn.tryUp();//添加动画
                    // The button stays disabled for 500 ms after release, and the mic mutes only
                    // when that delay ends, so the end of speech is not cut off and a quick press
                    // is ignored.
                    mGroupVoiceBtn.setEnabled(false);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            api.setMicrophoneMute(true);
                            mGroupVoiceBtn.setEnabled(true);
                        }
                    }, 500); //延迟停止

                    //如果在发言的地方把自己的图标也点灭
                    if (mActivity.getPlayerMe() != null) {
                        showPlayerVoiceSpeaking(mActivity.getPlayerMe().getUserId() + "", false);
                    }
                }
                // Returning true consumes the press, which keeps the later up and cancel events
                // coming to this listener.
                return true;
            }
        });

        if (mActivity != null && !mActivity.isFinishing()) {
            // Muting first means the user joins silent and speaks only while holding the button.
            api.setMicrophoneMute(true);
            //进入语音频道
            api.joinConference2(AccountManager.getInstance().getUserId() + "", mActivity.getGroupId() + "", true, true, true, true);
        }
    }

    public void leaveVoiceChat() {
        api.setMicrophoneMute(true);
        //离开语音频道
        api.leaveConference(mActivity.getGroupId() + "");
    }

    /**
     * Records the speaking state even for users who are not in the team yet, so a later snapshot
     * can show it through doGroupInfo.
     */
    private void showPlayerVoiceSpeaking(final String userId, final boolean voiceSpeaking) {
        if (TextUtils.isEmpty(userId)) return;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user id is parsed as an int to key mSpeakingArray.
                mSpeakingArray.append(Integer.valueOf(userId), voiceSpeaking);
                if (mPlayersMap != null && mPlayersMap.containsKey(userId) && !TextUtils.isEmpty(userId)) {
                    Player player = mPlayersMap.get(userId);
                    if (player != null) {
                        player.voiceSpeaking = voiceSpeaking;
                    }
                    mGroupAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public boolean needCloseConfirm() {
        // True when the team has at least two members, so closing would affect others.
        return mPlayersMap.size() > 1;
    }

    /**
     * 是否正在匹配
     * */
    public boolean isMatching() {
        return matching;
    }
}
