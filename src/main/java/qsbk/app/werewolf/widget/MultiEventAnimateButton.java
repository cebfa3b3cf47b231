/*
 * Keeps one button that switches between named actions. addEvent records a title and a click
 * listener under an event-type key. showAndBindEventType makes the button visible and applies the
 * title and listener stored for that key, and hideAndUnbindEventType hides the button and drops
 * the listener. The current key is kept as the view tag, so isTag lets callers check which action
 * is bound. Both maps are created on the first addEvent and dropped by release, and a later
 * addEvent creates them again.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public class MultiEventAnimateButton extends AnimateButton {
    /**
     * Filled together with mEventListeners under the same keys, so a key found here also has an
     * entry there, which may be a null listener.
     */
    private Map<String, String> mButtonTexts;
    private Map<String, OnClickListener> mEventListeners;

    /**
     * These strings are the keys passed to addEvent and showAndBindEventType, and the bound one
     * becomes the view tag that isTag compares.
     */
    public static final String TAG_DEFAULT = "default";
    public static final String TAG_SHOW_MORE = "show_more";
    public static final String TAG_HIDE_MORE = "hide_more";
    public static final String TAG_SHOW_ROLE = "show_role";
    public static final String TAG_HIDE_ROLE = "hide_role";
    public static final String TAG_TO_RUN_FOR_SHERIFF = "run_for_sheriff";
    public static final String TAG_CANCEL_RUN_FOR_SHERIFF = "cancel_run_for_sheriff";
    public static final String TAG_STOP_SPEAKING = "stop_speaking";
    public static final String TAG_BACK_TO_HOME = "back_to_home";
    public static final String TAG_WOLF_KILL = "wolf_kill";
    public static final String TAG_SEER_CHECK = "seer_check";
    public static final String TAG_GUARD_PROTECT = "protect";
    public static final String TAG_DOCTOR_KILL = "doctor_kill";
    public static final String TAG_BLACK_MARKETEER_GIFT = "black_marketeer_gift";
    public static final String TAG_HUNTER_KILL = "hunter_kill";
    public static final String TAG_RUN_FOR_SHERIFF_VOTE_TO = "run_for_sheriff_vote_to";
    public static final String TAG_SHERIFF_HANDLE_BADGE_VOTE_TO = "sheriff_handle_badge_vote_to";
    public static final String TAG_SHERIFF_DECIDE_SPEAKING_ORDER = "sheriff_decide_speaking_order";
    public static final String TAG_DAY_VOTE = "day_vote";
    public static final String TAG_AGAIN = "again";
    public static final String TAG_COMMENT = "comment";
    public static final String TAG_VOICE = "voice";
    public static final String TAG_GIFT = "gift";

    public MultiEventAnimateButton(Context context) {
        super(context);
    }

    public MultiEventAnimateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiEventAnimateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addEvent(String eventType, String title, OnClickListener listener) {
        if (mButtonTexts == null) {
            mButtonTexts = new HashMap<>();
        }
        if (mEventListeners == null) {
            mEventListeners = new HashMap<>();
        }

        // Adding the same eventType again replaces its earlier title and listener.
        mButtonTexts.put(eventType, title);
        mEventListeners.put(eventType, listener);
    }

    public void showAndBindEventType(String eventType) {
        showAndBindEventType(eventType, 0);
    }

    public void showAndBindEventType(String eventType, int topResId) {
        // The tag and visibility change even for a key that was never added, and in that case the
        // text, icon and listener from the previous binding stay in place.
        setTag(eventType);
        setVisibility(VISIBLE);
        if (mButtonTexts != null && mButtonTexts.containsKey(eventType)) {
            // A topResId of 0 leaves no top drawable, so the one-argument overload clears any icon
            // left from an earlier binding.
            setCompoundDrawablesWithIntrinsicBounds(0, topResId, 0, 0);
            setText(mButtonTexts.get(eventType));
            setOnClickListener(mEventListeners.get(eventType));
        }
        this.addOnTouchListener(null);
    }

    public void hideAndUnbindEventType() {
        setTag(null);
        setVisibility(GONE);
        setOnClickListener(null);
        this.addOnTouchListener(null);
    }

    public boolean isTag(String tag) {
        Object thisTag = getTag();
        // Gives false when no tag is bound or when the tag is not a String.
        return thisTag != null && thisTag instanceof String && tag.equals(String.valueOf(thisTag));
    }

    @Override
    public void release() {
        setTag(null);
        setOnClickListener(null);
        addOnTouchListener(null);
        if (mEventListeners != null) {
            mEventListeners.clear();
            mEventListeners = null;
        }
        if (mButtonTexts != null) {
            mButtonTexts.clear();
            mButtonTexts = null;
        }
    }
}
