/*
 * Binds ranking rows through one item delegate, registered under view type 2 and created with the
 * adapter. Whether rows show their up or down change is forwarded to that delegate.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.adapter.base.ItemClickAdapter;
import qsbk.app.werewolf.adapter.delegate.RankItemDelegate;
import qsbk.app.werewolf.model.RankInfo;

public class RankMultiTypeAdapter extends ItemClickAdapter<RankInfo> {
    private RankItemDelegate mDelegateRankUser;

    public RankMultiTypeAdapter(Context context, List<RankInfo> datas) {
        super(context, datas);
        // The delegate is kept in a field so setShowUpDown can reach it after construction.
        mDelegateRankUser = new RankItemDelegate(context);
        addItemViewDelegate(2, mDelegateRankUser);
    }

    @Override
    public void convert(ViewHolder holder, RankInfo item) {
        super.convert(holder, item);
    }

    /**
     * Changes only the delegate's flag; no rebind is started here.
     */
    public void setShowUpDown(boolean showUpDown) {
        if (mDelegateRankUser != null) mDelegateRankUser.setShowUpDown(showUpDown);
    }
}
