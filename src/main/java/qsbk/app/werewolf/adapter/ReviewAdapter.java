/*
 * Binds game review messages to a custom row view and passes it a shared game-over flag. Changing
 * the flag rebinds all rows so existing rows pick it up.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.ReviewItemMessage;
import qsbk.app.werewolf.widget.ReviewItemView;

public class ReviewAdapter extends SelectableAdapter<ReviewItemMessage> {
    /**
     * Shared by every row; false until setGameOver is called.
     */
    private boolean gameOver = false;

    public ReviewAdapter(Context context, List<ReviewItemMessage> datas) {
        super(context, R.layout.item_review, datas);
    }

    @Override
    protected void convert(ViewHolder holder, ReviewItemMessage item, int position) {
        ((ReviewItemView) holder.getView(R.id.review_item)).setGameOver(gameOver);
        ((ReviewItemView) holder.getView(R.id.review_item)).bindMessage(item);
    }

    /**
     * Rebinds every row, since each row reads the flag only when it is bound.
     */
    public void setGameOver(boolean gameOver) {
        this.gameOver = gameOver;
        notifyDataSetChanged();
    }
}
