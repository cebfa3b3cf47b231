/*
 * Feeds a grid of share targets, building each cell in code as a vertical, centered layout with a
 * 48 dp icon and, when names are shown, the target's name below it. A tap on a cell reports its
 * position to the listener given at construction, and the caller reads the ShareItem with getItem
 * to learn which target was picked.
 */
package qsbk.app.core.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import qsbk.app.core.model.ShareItem;
import qsbk.app.core.utils.ScreenUtils;

/** The share targets of a grid: an icon, with its name under it when showName is set. */
public class ShareAdapter extends BaseAdapter {
    public interface OnShareItemClickListener {
        void onShareItemClicked(int position);
    }

    private final Context mContext;
    /**
     * Held as passed in, not copied, so getCount and getItem read the caller's list as it is at
     * that moment.
     */
    private final ArrayList<ShareItem> mItems;
    private final boolean mShowName;
    private final OnShareItemClickListener mListener;

    public ShareAdapter(Context context, ArrayList<ShareItem> items, boolean showName, OnShareItemClickListener listener) {
        mContext = context;
        mItems = items;
        mShowName = showName;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ShareItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names the same item only while the list keeps
        // its order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(0, ScreenUtils.dp2Px(8), 0, ScreenUtils.dp2Px(8));
        ImageView icon = new ImageView(mContext);
        icon.setImageResource(getItem(position).icon);
        layout.addView(icon, new LinearLayout.LayoutParams(ScreenUtils.dp2Px(48), ScreenUtils.dp2Px(48)));
        if (mShowName) {
            TextView name = new TextView(mContext);
            name.setText(getItem(position).name);
            name.setGravity(Gravity.CENTER);
            layout.addView(name);
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, and a tap then does nothing; position is the final
                // parameter captured when this cell was built.
                if (mListener != null) mListener.onShareItemClicked(position);
            }
        });
        return layout;
    }
}
