/*
 * Builds a scrolling column of text lines in code and fills it in two stages. A summary line from
 * the intent extras is added at once. Then the round detail answer is mapped to a GameReview, and
 * its result, seats and review entries are appended below in that order. If that mapping fails,
 * the error is printed and the screen keeps only the summary line.
 */
package qsbk.app.werewolf.ui.history;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

import qsbk.app.werewolf.model.GameReview;
import qsbk.app.werewolf.model.ReviewSingleMessage;
import qsbk.app.werewolf.model.User;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;

/**
 * One past game, opened from the history list with the extras roomId, area, exp and cup. It loads
 * /round/detail/{roomId}, whose answer holds the GameReview fields, and lists the result, every
 * seat with its player and role, and the game's review entries in order.
 */
public class HistoryDetailActivity extends ScreenShotListenActivity {
    private LinearLayout mContent;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initView() {
        mContent = new LinearLayout(this);
        mContent.setOrientation(LinearLayout.VERTICAL);
        int padding = AppHelper.dp2Int(16);
        mContent.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(0xff303b63);
        scrollView.addView(mContent);
        setContentView(scrollView);
    }

    @Override
    protected void initData() {
        // The area code is shown as its name; a missing exp or cup extra shows as 0.
        addLine(GameRoleAreaUtils.getAreaName(getIntent().getStringExtra("area"))
                + "  经验 +" + getIntent().getIntExtra("exp", 0) + "  奖杯 " + getIntent().getIntExtra("cup", 0), 18);
        // roomId falls back to 0 when the extra is missing, and the request is still sent.
        wrapRequest(ApiManager.getInstance().getAccountLoader().getHistoryDetail(getIntent().getLongExtra("roomId", 0)))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject json) {
                        try {
                            // Unknown properties are ignored, so extra fields in the answer do not
                            // make the whole parse fail. A new mapper is built for each answer.
                            showReview(new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                                    .readValue(json.toString(), GameReview.class));
                        } catch (Exception e) {
                            // On a parse failure nothing beyond the summary is added, and the user
                            // gets no message.
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void showReview(GameReview review) {
        // Only mywin 1 counts as a win; any other value, including 0, shows as a loss.
        addLine(review.mywin == 1 ? "胜利" : "失败", 18);
        if (review.users != null) {
            for (User user : review.users) {
                // One line per seat: seat number, name, role name, and a death marker when isDead
                // is true.
                addLine(user.number + "号  " + user.name + "  " + GameRoleAreaUtils.getRoleName(user.role)
                        + (user.isDead() ? "  (死亡)" : ""), 14);
            }
        }
        if (review.detail != null) {
            for (ReviewSingleMessage entry : review.detail) {
                // An entry without a title adds only its message line.
                if (!TextUtils.isEmpty(entry.title)) {
                    addLine(entry.title, 16);
                }
                // When sub_msg is present it goes on a second line of the same view; otherwise
                // only msg is shown.
                addLine(TextUtils.isEmpty(entry.sub_msg) ? entry.msg : entry.msg + "\n" + entry.sub_msg, 14);
            }
        }
    }

    /**
     * Each call appends a new white TextView to mContent, so lines appear in the order of the
     * calls. sizeSp is in scaled pixels, the unit of setTextSize(float).
     */
    private void addLine(String text, int sizeSp) {
        TextView line = new TextView(this);
        line.setTextColor(Color.WHITE);
        line.setTextSize(sizeSp);
        line.setPadding(0, AppHelper.dp2Int(4), 0, AppHelper.dp2Int(4));
        line.setText(text);
        mContent.addView(line);
    }
}
