/*
 * Shows the players killed during the day as a list of avatars under a title. The player numbers
 * come from the DayMessage passed to setCountDown. Avatars come from the RoomFragment's player
 * map, or from an empty map for any other host. Subclasses reuse the layout and adapter by
 * overriding getPlayerNumbers to read another message type.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerSelectAdapter;
import qsbk.app.werewolf.dialog.base.BaseInfoDialog;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.utils.ThemeResources;

public class DayKilledDialog extends BaseInfoDialog {
    protected RecyclerView mDeadPlayersRv;
    protected PlayerSelectAdapter mAdapter;

    public DayKilledDialog(Fragment fragment) {
        super(fragment);
    }

    public DayKilledDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_deads;
    }

    @Override
    protected void initView() {
        super.initView();
        mDeadPlayersRv = (RecyclerView) findViewById(R.id.dead_players);
    }

    @Override
    protected void initData() {
        super.initData();
        List<Integer> nums = getPlayerNumbers();
        Map avatars;
        if (mFragment instanceof RoomFragment) {
            avatars = ((RoomFragment) mFragment).getPlayersMap();
        } else {
            avatars = new HashMap<>();
        }
        // This needs the fragment constructor, because the adapter and the layout manager both
        // take their context from mFragment.
        mAdapter = new PlayerSelectAdapter(mFragment.getContext(), nums, avatars);
        // Item clicks do nothing and long clicks return false, so the list is display only.
        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        mDeadPlayersRv.setLayoutManager(getLayoutManager());
        mDeadPlayersRv.setAdapter(mAdapter);
    }

    @Override
    public String getMessage() {
        return ThemeResources.getRealResStr(R.string.dead);
    }

    /**
     * More than three players switch to a three-column grid; for example, 5 deaths fill a row of 3
     * and a row of 2. Three or fewer players, or a null list, sit in one horizontal row.
     */
    protected RecyclerView.LayoutManager getLayoutManager() {
        List<Integer> dead = getPlayerNumbers();
        RecyclerView.LayoutManager layoutManager;
        if (dead != null && dead.size() > 3) {
            layoutManager = new GridLayoutManager(mFragment.getContext(), 3);
        } else {
            layoutManager = new LinearLayoutManager(mFragment.getContext(), LinearLayoutManager.HORIZONTAL, false);
        }
        return layoutManager;
    }

    /**
     * The message is cast here, so it must be a DayMessage.
     */
    protected List<Integer> getPlayerNumbers() {
        return ((DayMessage) mCountDownMessage).killed;
    }
}
