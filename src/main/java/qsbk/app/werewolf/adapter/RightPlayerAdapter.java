/*
 * Binds the right column with the right-side layout and numbers its seats downward from the room's
 * player count.
 */
package qsbk.app.werewolf.adapter;

import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.ui.room.RoomFragment;

/**
 * 右边玩家
 */
public class RightPlayerAdapter extends PlayerSeatAdapter {
    public RightPlayerAdapter(RoomFragment fragment, List<Player> datas, Map<Integer, Integer> voteMap) {
        super(fragment, R.layout.item_right_players, datas, voteMap);
    }

    @Override
    public int getSeat(int position) {
        // With 12 players, position 0 is seat 12 and position 5 is seat 7.
        return mFragment.mPlayerCount - position;
    }
}
