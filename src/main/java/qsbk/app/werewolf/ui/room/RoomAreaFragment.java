/*
 * Shows a vertical list of game boards (HomeGameItem) passed in through the fragment arguments,
 * tagged as private-room or random-match with TYPE_PRIVATE or TYPE_MATCH. Taps by the captain post
 * a map of type -1001 with the area type and chosen item on the default EventBus; other users only
 * see a toast. The host can move the highlight with notifyDataChange and read the on-screen bounds
 * of the first row with getFirstIndexRect.
 */
package qsbk.app.werewolf.ui.room;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.AreaAdapter;
import qsbk.app.werewolf.model.HomeGameItem;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ToastUtils;

public class RoomAreaFragment extends RxSupportFragment
{
	public static final String TYPE_PRIVATE = "private";//私房，
	public static final String TYPE_MATCH = "match";//随机匹配

	private RecyclerView mRecyclerView;
	private List<HomeGameItem> mDatas = new ArrayList<>();
	/**
	 * Static, so the value is shared by every instance of this fragment (AreaHelper sets it on the
	 * first page only). newInstance resets it to captain; initData leaves it alone.
	 */
	private static boolean isMaster;//是否为队长
	private AreaAdapter mGameAreaAdapter;
	/**
	 * Replaced in initData by the "area_type" argument; a missing or null argument keeps
	 * TYPE_MATCH.
	 */
	private String mAreaType = TYPE_MATCH;

	/**
	 * The list is stored as a Serializable in the arguments.
	 */
	public static RoomAreaFragment newInstance(ArrayList<HomeGameItem> data, String type)
	{
		isMaster = true;
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		bundle.putSerializable("area_type", type);
		RoomAreaFragment roomAreaFragment = new RoomAreaFragment();
		roomAreaFragment.setArguments(bundle);
		return roomAreaFragment;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_area;
	}

	@Override
	protected void initView()
	{
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
	}

	@Override
	protected void initData()
	{
		// Without a "data" argument the empty list from the field initializer is kept, so the
		// adapter always gets a non-null list.
		Object obj = getArguments().get("data");
		mAreaType = getArguments().getString("area_type", TYPE_MATCH);
		if (obj != null) {
			mDatas = (ArrayList<HomeGameItem>) obj;
		}
		mGameAreaAdapter = new AreaAdapter(getContext(), mDatas);
		mGameAreaAdapter.setSelectArea("");
		mGameAreaAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder holder, int position)
			{
				// The position is range-checked against mDatas before posting, so a stale click
				// from a row that no longer exists posts nothing.
				if (isMaster && mDatas.size() > position && position >= 0) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", -1001);
					map.put("area_type", mAreaType);
					map.put("data", mDatas.get(position));
					EventBus.getDefault()
							.post(map);
				} else if (!isMaster) {
					ToastUtils.show("只有队长可以切换游戏板子");
				}
			}

			@Override
			public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position)
			{
				return false;
			}
		});

		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		mRecyclerView.setAdapter(mGameAreaAdapter);
	}

	/**
	 * Does nothing before initData has created the adapter. Otherwise it selects the given area
	 * and smooth-scrolls to the position the adapter reports for it.
	 */
	public void notifyDataChange(String area)
	{
		if (mGameAreaAdapter != null) {
			mGameAreaAdapter.setSelectArea(area);
			mRecyclerView.smoothScrollToPosition(mGameAreaAdapter.getSelectPos());
		}
	}

	public void setIsMaster(boolean master)
	{
		isMaster = master;
	}

	/**
	 * Returns the screen rectangle of the first visible row's area_bg, shrunk by dp2Int(3) pixels
	 * at the top and the bottom. It returns null if the list has no children, the view is missing,
	 * or the visible rectangle has zero width or height.
	 */
	public Rect getFirstIndexRect()
	{
		if (mRecyclerView != null) {
			if (mRecyclerView.getChildCount() > 0) {
				View view = mRecyclerView.getChildAt(0);
				if (view != null) {
					view = view.findViewById(R.id.area_bg);
					if (view != null) {
						Rect rect = new Rect();
						view.getGlobalVisibleRect(rect);
						int width = rect.width();
						int height = rect.height();
						if (width > 0 && height > 0) {
							rect.top += AppHelper.dp2Int(3);
							rect.bottom -= AppHelper.dp2Int(3);
							return rect;
						}
					}
				}
			}
		}
		return null;
	}
}
