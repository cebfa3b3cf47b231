/*
 * Lists the result of a vote as one row per voted player, together with the players who chose
 * them. initData takes the player map from a RoomFragment host, or uses an empty map otherwise. It
 * then turns the message's voter-to-target map into rows and hands both to VoteItemAdapter in a
 * vertical list. Rows are ordered with the most voters first and ties by ascending player id, and
 * votes for target 0 come last as their own row.
 */
package qsbk.app.werewolf.dialog2;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.VoteItemAdapter;
import qsbk.app.werewolf.dialog.base.BaseInfoDialog;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.VoteResultMessage;
import qsbk.app.werewolf.ui.room.RoomFragment;

public class VoteResultDialog extends BaseInfoDialog {

    private RecyclerView mRvVoteResult;
    /**
     * Each entry holds exactly one key, the voted player id, mapped to the ids of that player's
     * voters.
     */
    private List<HashMap<Integer, List<Integer>>> voteResults = new ArrayList<>();
    private VoteItemAdapter mAdapter;
    private Map<Integer, Player> mPlayersMap;

    public VoteResultDialog(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_vote_result;
    }

    @Override
    protected void initView() {
        super.initView();

        mRvVoteResult = (RecyclerView) findViewById(R.id.rv_vote_result);
    }

    @Override
    protected void initData() {
        super.initData();

        initPlayers();
        initResultPlayerMap();

        mAdapter = new VoteItemAdapter(mFragment.getContext(), voteResults, mPlayersMap);
        mRvVoteResult.setLayoutManager(new LinearLayoutManager(mFragment.getContext(), LinearLayoutManager.VERTICAL, false));
        mRvVoteResult.setAdapter(mAdapter);
    }

    @Override
    public String getMessage() {
        return "投票结果";
    }


    private void initPlayers() {
        if (mFragment instanceof RoomFragment) {
            mPlayersMap = ((RoomFragment) mFragment).getPlayersMap();
        } else {
            mPlayersMap = new HashMap<>();
        }
    }

    private void initResultPlayerMap() {
        // The count-down message must be a VoteResultMessage, or the cast throws; a null vote map
        // leaves the list empty.
        Map<Integer, Integer> voteMap = ((VoteResultMessage) mCountDownMessage).vote;
        if (voteMap != null) {
            Map<Integer, List<Integer>> personMap = new HashMap<>();
            // Inverts voter to target into target to voters, so {2→1, 3→1, 4→5, 6→0} becomes
            // {1:[2,3], 5:[4], 0:[6]}. The order of voters within a list follows the HashMap's key
            // order.
            for (int ID : voteMap.keySet()) {
                //每个玩家
                int votedId = voteMap.get(ID);
                List<Integer> voter = personMap.get(votedId);
                if (voter == null) {
                    voter = new ArrayList<>();
                }
                voter.add(ID);

                personMap.put(votedId, voter);
            }

            Set<Integer> set = personMap.keySet();
            List<Integer> sequence = new ArrayList<>();
            sequence.addAll(set);
            // Sorting ids in ascending order here sets the tie order, because the later count sort
            // keeps equal elements in place.
            Collections.sort(sequence, new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    if (o1 > o2) {
                        return 1;
                    } else if (o1.equals(o2)) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

            for (int i = 0; i < sequence.size(); i++) {
                int votedID = sequence.get(i);
                // Target 0 is held back here so it can be appended after the count sort.
                if (votedID != 0) {
                    HashMap<Integer, List<Integer>> item = new HashMap<>();
                    item.put(votedID, personMap.get(votedID));
                    voteResults.add(item);
                }
            }

            // Collections.sort is stable, so rows with equal counts stay in id order; the example
            // gives [{1:[2,3]}, {5:[4]}], followed by {0:[6]}.
            Collections.sort(voteResults, new Comparator<HashMap<Integer, List<Integer>>>() {
                @Override
                public int compare(HashMap<Integer, List<Integer>> o1, HashMap<Integer, List<Integer>> o2) {
                    int votedID1 = 0;
                    // Each row map has a single key, so the loop just reads it.
                    for (int key : o1.keySet()) {
                        votedID1 = key;
                    }
                    int votedID2 = 0;
                    for (int key : o2.keySet()) {
                        votedID2 = key;
                    }

                    int size1 = votedID1 != 0 ? o1.get(votedID1).size() : 0;
                    int size2 = votedID2 != 0 ? o2.get(votedID2).size() : 0;
                    if (size1 > size2) {
                        return -1;
                    } else if (size1 == size2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            if (personMap.containsKey(0)) {
                HashMap<Integer, List<Integer>> item = new HashMap<>();
                item.put(0, personMap.get(0));
                voteResults.add(item);
            }
        }
    }

    /**
     * Shows a sample where players 2 and 3 both voted for player 1, which gives a single row.
     */
    public static void test(Fragment fragment) {
        Map<Integer, Integer> vote = new HashMap<>();
        vote.put(2, 1);
        vote.put(3, 1);

        VoteResultMessage message = new VoteResultMessage();
        message.vote = vote;

        VoteResultDialog dialog = new VoteResultDialog(fragment);
        dialog.setCountDown(message);
        dialog.show();
    }
}
