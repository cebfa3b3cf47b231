/*
 * Shows a grid of seat labels "1号" to "N号", one per entry in the player map, and tracks which
 * number the user picked. A tap records the number and reports it to the listener.
 * setSelectedNumber sets the number from outside and redraws, so the highlight follows it.
 */
package qsbk.app.werewolf.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.widget.SoundClickListener;

public class NumberSelectAdapter extends RecyclerView.Adapter<NumberSelectAdapter.NumberViewHolder> {
    private final Map<Integer, Player> mMap;
    private final OnItemClickListener mListener;

    /**
     * Zero means nothing is selected, because the numbers shown start at 1.
     */
    private int mSelectedNumber;

    public NumberSelectAdapter(Map<Integer,Player> map, OnItemClickListener listener) {
        mMap = map;
        mListener = listener;
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(JsonUtils.getInstance().getAppContext(), R.layout.item_gift_select_player, null);
        return new NumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NumberViewHolder holder, int position) {
        // Labels come from the position, not from the map's keys: a map of 9 players always shows
        // 1 to 9, whatever its keys are.
        final int number = position + 1;
        holder.text.setText(number + "号");
        holder.text.setSelected(mSelectedNumber == number);
        holder.text.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                // No redraw happens here, so the old and new highlights only change on the next
                // bind or after setSelectedNumber.
                mSelectedNumber = number;
                if (mListener != null) {
                    mListener.onItemClick(view, number);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mMap.size();
    }

    public int getSelectedNumber() {
        return mSelectedNumber;
    }

    public void setSelectedNumber(int selectedNumber) {
        mSelectedNumber = selectedNumber;
        notifyDataSetChanged();
    }

    public static class NumberViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public NumberViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
        }
    }
}
