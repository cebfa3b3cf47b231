/*
 * Lists users through two item delegates: one for empty placeholder rows and one for real friends.
 * The friend delegate can be put in select mode and receives unread counts.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.adapter.base.ItemClickAdapter;
import qsbk.app.werewolf.adapter.delegate.EmptyItemDelegate;
import qsbk.app.werewolf.adapter.delegate.FriendItemDelegate;
import qsbk.app.werewolf.model.WUser;

public class FriendListAdapter extends ItemClickAdapter<WUser> {

    private FriendItemDelegate mDelegateFriend;

    public FriendListAdapter(Context context, List<WUser> users, boolean isSelectMode) {
        super(context, users);
        mDelegateFriend = new FriendItemDelegate(context, isSelectMode);
        // Keys 0 and 1 here are the same values convert writes as the row tag.
        addItemViewDelegate(0, new EmptyItemDelegate());
        addItemViewDelegate(1, mDelegateFriend);
    }

    @Override
    public void convert(ViewHolder viewHolder, WUser user) {
        // Users with a positive id are tagged 1 (friend row); an id of 0 or below is tagged 0
        // (empty row). The tag is set before the base class binds the row.
        viewHolder.getConvertView().setTag(user.id > 0L ? 1 : 0);
        super.convert(viewHolder, user);
    }

    public void setUnread(int unreadCount) {
        // The delegate is created in the constructor, so this check only guards calls made before
        // construction finishes.
        if (mDelegateFriend != null)  {
            mDelegateFriend.setUnread(unreadCount);
        }
    }
}
