/*
 * Two centred children share the frame, and each state method makes exactly one of them visible
 * along with the view itself. A new placeholder starts with the spinner showing.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Stands in for content that is loading (a spinner) or failed to load (a text to tap for a retry). */
public class EmptyPlaceholderView extends FrameLayout {
    public interface OnEmptyClickListener {
        void onEmptyClick(View view);
    }

    private final ProgressBar mProgressBar;
    private final TextView mTextView;

    public EmptyPlaceholderView(Context context) {
        this(context, null);
    }

    public EmptyPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mTextView.setVisibility(GONE);
    }

    public void showProgressBar() {
        setVisibility(VISIBLE);
        mProgressBar.setVisibility(VISIBLE);
        mTextView.setVisibility(GONE);
    }

    public void setEmptyTextAndAction(int textResId, final OnEmptyClickListener listener) {
        setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);
        mTextView.setText(textResId);
        mTextView.setVisibility(VISIBLE);
        // Each call replaces the previous click action. A null listener leaves the text tappable
        // with no effect, and the listener receives the placeholder itself, not the text view.
        mTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onEmptyClick(EmptyPlaceholderView.this);
            }
        });
    }

    public void hide() {
        // Only the outer view hides; the children keep their state, so showing the view again
        // directly brings back whichever of spinner or text was last set.
        setVisibility(GONE);
    }
}
