/*
 * The constructor builds a title and an empty row. bindMessage fills the row with one card per
 * role in the message, each with an image and a name. It wires clicks only when choosing is
 * allowed, shows the view and schedules mHide. Each bind replaces both the cards and the pending
 * hide, so the last message bound decides which cards show and when the view closes.
 */
package qsbk.app.werewolf.widget.game;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.RobberChooseRoleMessage;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * The robber's pick between the spare role cards, built in code under the robber's role text.
 * When the message allows a choice, tapping a card posts the EventBus event {type 130, role,
 * isFinish 1} (the room sends it on) and closes the view; otherwise the cards are only shown. The
 * view closes by itself when the message's countdown runs out.
 */
public class RobberChooseRoleView extends LinearLayout {
    /**
     * Row holding the cards. It is emptied at each bind, while the title stays.
     */
    private final LinearLayout mCards;
    /**
     * One shared Runnable, so removeCallbacks can find and drop a hide still pending.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public RobberChooseRoleView(Context context) {
        this(context, null);
    }

    public RobberChooseRoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.role_desc_robber);
        addView(title);
        mCards = new LinearLayout(context);
        mCards.setGravity(Gravity.CENTER);
        addView(mCards);
    }

    public void bindMessage(final RobberChooseRoleMessage message) {
        // Removing the previous message's cards keeps cards from piling up across binds.
        mCards.removeAllViews();
        for (final String role : message.roles) {
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = AppHelper.dp2Int(8);
            card.setPadding(padding, padding, padding, padding);
            ImageView image = new ImageView(getContext());
            image.setImageResource(ThemeResources.getRoleImgId(role));
            // Card images get a fixed 72 × 96 dp box.
            card.addView(image, new LayoutParams(AppHelper.dp2Int(72), AppHelper.dp2Int(96)));
            TextView name = new TextView(getContext());
            name.setTextColor(Color.WHITE);
            name.setText(GameRoleAreaUtils.getRoleName(role));
            card.addView(name);
            // Without a choice the cards get no click listener, so tapping them does nothing.
            if (message.isChooseble()) {
                card.setOnClickListener(new SoundClickListener() {
                    @Override
                    public void onClicked(View v) {
                        Map<String, Object> event = new HashMap<>();
                        event.put("type", 130);
                        event.put("role", role);
                        event.put("isFinish", 1);
                        // The event is a plain Map on the default EventBus, so it goes to
                        // subscribers whose event type a HashMap matches. The role string is
                        // passed as the message gave it.
                        EventBus.getDefault().post(event);
                        // Hides at once after a pick. The pending mHide still runs later and only
                        // sets GONE again.
                        setVisibility(GONE);
                    }
                });
            }
            mCards.addView(card);
        }
        setVisibility(VISIBLE);
        // Drops an earlier countdown so a previous message cannot close this one early.
        removeCallbacks(mHide);
        // count is in seconds, so 15 gives 15000 ms. A negative count is treated as 0, and the
        // view hides as soon as the queue runs the hide.
        postDelayed(mHide, Math.max(0, message.count) * 1000L);
    }
}
