/*
 * Turns one ReviewItemMessage into a vertical stack of child views: an optional colored title,
 * then, for each sub-message, a subtitle followed by either plain text or a ReviewVoteResultView.
 * bindMessage stores the message and calls notifyDataChange, which removes every child and
 * rebuilds them. Vote data maps each voter to a target. getVoteListMap inverts it into
 * single-entry groups, sorted by voter count, with target 0 placed last. setGameOver only stores a
 * flag, so it must be called before bindMessage for vote results to start collapsed behind a
 * clickable label.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.ReviewItemMessage;
import qsbk.app.werewolf.model.ReviewSingleMessage;
import qsbk.app.werewolf.utils.AppHelper;

/**
 * 单条复盘事件
 */
public class ReviewItemView extends LinearLayout {
    /**
     * 数据信息
     */
    private ReviewItemMessage mMessage;

    //是否结束
    private boolean isGameOver = false;

    public ReviewItemView(Context context) {
        this(context, null);
    }

    public ReviewItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.START);
        // Field initializers have already run here, so isGameOver is false and the text sizes are
        // set when this first rebuild happens.
        bindMessage(new ReviewItemMessage());
    }

    private int mItemTextSize = 16;
    private int mNormalTextSize = 14;

    /**
     * A null mMessage leaves the current children in place. Otherwise everything is rebuilt, and
     * any expanded or collapsed vote state from the last build is lost.
     */
    public void notifyDataChange() {
        if (mMessage != null) {
            removeAllViews();
            if (!TextUtils.isEmpty(mMessage.label)) {
                addTitleView(mMessage.label, mMessage.color);
            }
            if (mMessage.messages != null && !mMessage.messages.isEmpty()) {
                for (ReviewSingleMessage message : mMessage.messages) {
                    // Non-empty data is drawn as a vote result; anything else is drawn as text.
                    if (message.data != null && message.data.size() > 0) {
                        List<HashMap<Integer, List<Integer>>> mapList = getVoteListMap(message);
                        if (mapList != null && mapList.size() > 0) {
                            addVoteView(message.sub_title, mapList);
                        }
                    } else {
                        String msg;
                        // sub_msg takes precedence over msg whenever it is non-empty.
                        if (!TextUtils.isEmpty(message.sub_msg)) {
                            msg = message.sub_msg;
                        } else {
                            msg = message.msg;
                        }
                        addNormalView(message.sub_title, msg);
                    }
                }
            }
        }
    }

    /**
     * 对投票结果进行排序，并分组
     *
     * @param message 投票信息
     * @return 分组信息
     */
    private List<HashMap<Integer, List<Integer>>> getVoteListMap(ReviewSingleMessage message) {
        // Worked example: data {1→5, 2→5, 3→7, 4→0} gives voteMap {5:[1,2], 7:[3], 0:[4]}. This
        // becomes [{5:[1,2]}, {7:[3]}], and {0:[4]} is appended last. The order of voters inside a
        // list follows the iteration order of data's keys.
        List<HashMap<Integer, List<Integer>>> voteList = new ArrayList<>();
        Map<Integer, Integer> data = message.data;
        if (data != null) {
            //按照被投票者进行分组
            Map<Integer, List<Integer>> voteMap = new HashMap<>();
            Iterator<Integer> iterator = data.keySet().iterator();
            while (iterator.hasNext()) {
                Integer votePlayer = iterator.next();
                // Unboxing throws NullPointerException if a voter maps to a null target.
                int votedPlayer = data.get(votePlayer);

                List<Integer> players = voteMap.get(votedPlayer);
                if (players == null) {
                    players = new ArrayList<>();
                }
                players.add(votePlayer);

                voteMap.put(votedPlayer, players);
            }

            //对被投票的玩家按照从小到大排序
            Set<Integer> keySet = voteMap.keySet();
            List<Integer> keyList = new ArrayList<>();
            keyList.addAll(keySet);
            // Targets are put in ascending order first. Collections.sort is stable, so groups with
            // equal voter counts keep that ascending order after the count sort below.
            Collections.sort(keyList, new Comparator<Integer>() {
                @Override
                public int compare(Integer lho, Integer rho) {
                    return lho > rho ? 1 : lho.equals(rho) ? 0 : -1;
                }
            });

            for (int i = 0; i < keyList.size(); i++) {
                int key = keyList.get(i);
                // Target 0 is held back here so that it lands after the sorted groups.
                // ReviewVoteResultView draws keys of 0 or less as "弃".
                if (key != 0) {
                    HashMap<Integer, List<Integer>> itemMap = new HashMap<>();
                    itemMap.put(key, voteMap.get(key));
                    voteList.add(itemMap);
                }
            }
            // Each map holds exactly one key, so the loops below just pull that key out. Groups
            // are ordered by voter count, largest first.
            Collections.sort(voteList, new Comparator<HashMap<Integer, List<Integer>>>() {
                @Override
                public int compare(HashMap<Integer, List<Integer>> lho, HashMap<Integer, List<Integer>> rho) {
                    int result = 0;
                    Set<Integer> leftKeys = lho.keySet();
                    int lhoKey = 0;
                    for (int key : leftKeys) {
                        lhoKey = key;
                    }

                    Set<Integer> rightKeys = rho.keySet();
                    int rhoKey = 0;
                    for (int key : rightKeys) {
                        rhoKey = key;
                    }

                    int lhoSize = lhoKey != 0 ? lho.get(lhoKey).size() : 0;
                    int rhoSize = rhoKey != 0 ? rho.get(rhoKey).size() : 0;
                    if (lhoSize > rhoSize) {
                        result = -1;
                    } else if (lhoSize != rhoSize) {
                        result = 1;
                    }

                    return result;
                }
            });

            if (voteMap.containsKey(0)) {
                HashMap<Integer, List<Integer>> itemMap = new HashMap<>();
                itemMap.put(0, voteMap.get(0));
                voteList.add(itemMap);
            }
        }
        return voteList;
    }

    /**
     * 添加标题
     *
     * @param label 标题
     * @param color 颜色值
     */
    private void addTitleView(String label, String color) {
        if (!TextUtils.isEmpty(label)) {
            TextView labelView = new TextView(getContext());
            try {
                // The color string is given without a leading '#'. Parsing a null or malformed
                // value throws, and the label then falls back to yellow.
                labelView.setTextColor(Color.parseColor("#" + color));
            } catch (Exception e) {
                labelView.setTextColor(Color.YELLOW);
            }
            labelView.setTextSize(mItemTextSize);
            labelView.getPaint().setFakeBoldText(true);
            labelView.setText(label);
            // Top margins are in dp: 9 for the title, 3 for subtitles, and 1 for content and vote
            // views.
            addView(labelView, getLayoutParams(9));
        }
    }

    /**
     * 添加内容以及分组
     *
     * @param groupTitle 分组标题
     * @param content    内容
     */
    private void addNormalView(String groupTitle, String content) {
        if (!TextUtils.isEmpty(groupTitle)) {
            TextView groupView = new TextView(getContext());
            groupView.setTextColor(0xFFF17951);
            groupView.setTextSize(mNormalTextSize);
            groupView.getPaint().setFakeBoldText(true);
            groupView.setText(groupTitle);
            addView(groupView, getLayoutParams(3));
        }
        if (!TextUtils.isEmpty(content)) {
            TextView contentView = new TextView(getContext());
            contentView.setTextColor(Color.WHITE);
            contentView.setTextSize(mNormalTextSize);
            contentView.setText(content);
            addView(contentView, getLayoutParams(1));
        }
    }

    /**
     * 添加投票结果
     *
     * @param groupTitle 分组标题
     * @param mapList    投票结果
     */
    private void addVoteView(String groupTitle, List<HashMap<Integer, List<Integer>>> mapList) {
        if (!TextUtils.isEmpty(groupTitle)) {
            TextView groupView = new TextView(getContext());
            groupView.setTextColor(0xFFF17951);
            groupView.setTextSize(mNormalTextSize);
            groupView.getPaint().setFakeBoldText(true);
            groupView.setText(groupTitle);
            addView(groupView, getLayoutParams(3));
        }
        final ReviewVoteResultView voteResultView = new ReviewVoteResultView(getContext());
        voteResultView.setVoteResult(mapList);
        // The height is fixed to getViewHeight() now, computed with the vote view's default width.
        // Its onMeasure later reports a height based on the real measured width.
        addView(voteResultView, getLayoutParams(1, voteResultView.getViewHeight()));

        // When the game is over, the result starts hidden. The view added just before it becomes
        // the toggle. That view is the subtitle only if groupTitle was non-empty; otherwise it is
        // whichever TextView came earlier.
        if (isGameOver) {
            voteResultView.setVisibility(View.GONE);
            int childCount = getChildCount();
            if (childCount >= 2) {
                int index = childCount - 2;
                View child = getChildAt(index);
                if (child instanceof TextView) {
                    child.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A visible result is hidden and its label gets the "查看票型" suffix. A
                            // hidden result is shown and its label gets "收起票型".
                            if (voteResultView.getVisibility() == View.VISIBLE) {
                                showVote((TextView) v);
                                voteResultView.setVisibility(View.GONE);
                            } else {
                                hideVote((TextView) v);
                                voteResultView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // The initial label suffix matches the hidden starting state.
                    showVote((TextView) child);
                }
            }
        }
    }

    /**
     * Any existing four-character toggle suffix is stripped before "收起票型" is added, so repeated
     * clicks never stack suffixes. toString() drops the old spans, and only the last four
     * characters are colored and underlined. Example: "白天投票" becomes "白天投票收起票型", with spans
     * covering 4 to 8.
     */
    public void hideVote(TextView child) {
        String text = child.getText().toString();
        if (text.endsWith("收起票型") || text.endsWith("查看票型")) {
            text = text.substring(0, text.length() - 4);
        }
        text = text + "收起票型";

        int length = text.length();
        int startIndex = length - 4;
        SpannableStringBuilder spanText = new SpannableStringBuilder(text);
        spanText.setSpan(new ForegroundColorSpan(AppHelper.getColor(R.color.review_vote)), startIndex, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(new UnderlineSpan(), startIndex, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        child.setText(spanText);
    }

    /**
     * Does the same as hideVote but appends "查看票型". The two methods are used in alternation by the
     * toggle listener.
     */
    public void showVote(TextView child) {
        String text = child.getText().toString();
        if (text.endsWith("收起票型") || text.endsWith("查看票型")) {
            text = text.substring(0, text.length() - 4);
        }
        text = text + "查看票型";

        int length = text.length();
        int startIndex = length - 4;
        SpannableStringBuilder spanText = new SpannableStringBuilder(text);
        spanText.setSpan(new ForegroundColorSpan(AppHelper.getColor(R.color.review_vote)), startIndex, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(new UnderlineSpan(), startIndex, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        child.setText(spanText);
    }

    private LinearLayout.LayoutParams getLayoutParams(int topMargin) {
        return getLayoutParams(topMargin, 0);
    }

    /**
     * A height of 0 or less keeps WRAP_CONTENT. Only a positive vote-view height overrides it.
     */
    private LinearLayout.LayoutParams getLayoutParams(int topMargin, int height) {
        int width = LayoutParams.MATCH_PARENT;
        int marginTop = dp2Int(topMargin);
        LinearLayout.LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        params.topMargin = marginTop;
        if (height > 0) {
            params.height = height;
        }
        return params;
    }

    private int dp2Int(int val) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 9 dp at density 2.75 is 24.75 + 0.5, which
        // truncates to 25.
        return (int) (val * density + 0.5f);
    }

    public void bindMessage(ReviewItemMessage message) {
        mMessage = message;
        notifyDataChange();
    }

    /**
     * Only stored. It takes effect at the next bindMessage or notifyDataChange.
     */
    public void setGameOver(boolean isGameOver) {
        this.isGameOver = isGameOver;
    }
}
