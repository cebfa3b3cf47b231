/*
 * Binds a user row in a friend list, using one of two layouts picked by select mode. In select
 * mode the row shows a check mark when the hosting context implements SelectFriendCallback and
 * reports the user as selected. Otherwise the first mUnread positions get a highlighted
 * background, and the status sign is clickable. Tapping the sign enters the user's room if they
 * are in one, or else sends a follow request and refreshes the sign on success. setFriendSign
 * picks the sign from the follow flags and the room and online state.
 */
package qsbk.app.werewolf.adapter.delegate;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.json.JSONObject;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.friend.select.SelectFriendCallback;
import qsbk.app.werewolf.ui.room.RoomActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 用户列表
 */
public class FriendItemDelegate implements ItemViewDelegate<WUser> {
    // 用户所处上下文
    private Context mContext;
    // 是否为选择模式
    private boolean mIsSelectMode = false;
    // 未读消息会话
    private int mUnread;

    public FriendItemDelegate(Context mContext, boolean isSelectMode) {
        this.mContext = mContext;
        this.mIsSelectMode = isSelectMode;
        mUnread = 0;
    }

    @Override
    public int getItemViewLayoutId() {
        // The mode is set only in the constructor, so each instance always uses one layout.
        return mIsSelectMode ? R.layout.friend_select_item : R.layout.friend_item;
    }

    @Override
    public boolean isForViewType(WUser item, int position) {
        // Only positive ids are handled here; id 0 goes to the empty placeholder delegate.
        return item.id > 0;
    }

    @Override
    public void convert(ViewHolder holder, final WUser wUser, final int position) {
        SimpleDraweeView avatar = holder.getView(R.id.avatar);
        ImageLoader.getInstance().loadAvatar(avatar, wUser.avatar, ImageLoader.getInstance().getFriendOverlayDrawable(), AppHelper.getDrawable(R.drawable.ic_avatar_default));

        // An empty name clears whatever text a recycled row already shows.
        holder.setText(R.id.username, TextUtils.isEmpty(wUser.name) ? "" : wUser.name);

        if (mIsSelectMode) {
            holder.setBackgroundRes(R.id.container, R.drawable.bg_item_normal);
            // If the context does not implement the callback, the select image is not touched and
            // keeps what a recycled row showed.
            if (mContext instanceof SelectFriendCallback) {
                holder.setImageResource(R.id.select, ((SelectFriendCallback) mContext).isSelected(wUser) ? R.drawable.ic_friend_select : 0);
            }
        } else {
            // With mUnread at 3, positions 0, 1 and 2 get the new-item background and position 3
            // onward the normal one.
            holder.setBackgroundRes(R.id.container, position >= mUnread ? R.drawable.bg_item_normal : R.drawable.bg_item_new);
        }

        final ImageView friendSign = holder.getView(R.id.friend_sign);
        // The view is tagged with the user it now shows, so the follow callback can check the row
        // was not recycled for someone else before redrawing it.
        friendSign.setTag(R.id.friend_sign, wUser);
        setFriendSign(friendSign, wUser);
        // The mode never changes, so select-mode rows never carry this listener.
        if (!mIsSelectMode) {
            friendSign.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    // Being in a room takes priority over following. A user who is already
                    // followed and not in a room makes the tap do nothing.
                    if (wUser.inroom > 0) {
                        RoomActivity.launch((Activity) mContext, "", "", wUser.inroom, 9);
                    } else if (!wUser.is_follow) {
                        ApiManager.getInstance().getAccountLoader().postUserFollow(wUser.id).subscribe(new ApiObserver() {
                            @Override
                            protected void onSuccess(JSONObject jObj) {
                                ToastUtils.show("关注成功");
                                // The flag is set on the shared user object, so later bindings of
                                // this user also show the followed state.
                                wUser.is_follow = true;
                                // An identity comparison: the sign is redrawn only if the view
                                // still shows this exact object.
                                if (friendSign.getTag(R.id.friend_sign) == wUser) {
                                    setFriendSign(friendSign, wUser);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Mutual follows show the game sign when in a room, the online sign when online, or nothing. A
     * one-way follow by the current user shows only online or nothing. When the current user does
     * not follow them, the followed drawable is shown whether or not they follow back.
     */
    private void setFriendSign(ImageView signView, WUser user) {
        if (user.is_follow && user.is_followed) {
            if (user.inroom > 0) {
                signView.setImageResource(R.drawable.ic_game_sign);
            } else if (user.isOnline()) {
                signView.setImageResource(R.drawable.ic_online_sign);
            } else {
                signView.setImageResource(0);
            }
        } else if (user.is_follow) {
            if (user.isOnline()) {
                signView.setImageResource(R.drawable.ic_online_sign);
            } else {
                signView.setImageResource(0);
            }
        } else if (user.is_followed) {
            signView.setImageResource(R.drawable.friend_followed);//已被关注标识
        } else {
            signView.setImageResource(R.drawable.friend_followed);//二人互无关注标识
        }
    }

    /**
     * No redraw happens here; the new count applies from the next bind.
     */
    public void setUnread(int unread) {
        mUnread = unread;
    }
}
