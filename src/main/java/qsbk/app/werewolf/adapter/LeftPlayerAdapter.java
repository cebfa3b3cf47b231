/*
 * Binds the left column of seats with the left-side item layout, mapping list positions to seats
 * so that position 0 is seat 1.
 */
package qsbk.app.werewolf.adapter;

import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.ui.room.RoomFragment;

/**
 * 左边玩家
 */
public class LeftPlayerAdapter extends PlayerSeatAdapter {
    public LeftPlayerAdapter(RoomFragment fragment, List<Player> datas, Map<Integer, Integer> voteMap) {
        super(fragment, R.layout.item_left_players, datas, voteMap);
    }

    @Override
    public int getSeat(int position) {
        return position + 1;
    }
}
