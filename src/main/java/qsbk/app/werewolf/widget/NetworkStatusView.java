package qsbk.app.werewolf.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import qsbk.app.werewolf.R;

/**
 * The poor-network tip. It shows the layout's text, or network_not_well when the layout gives
 * none, and fades in on show().
 */
public class NetworkStatusView extends AppCompatTextView {

    public NetworkStatusView(Context context) {
        this(context, null);
    }

    public NetworkStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText(R.string.network_not_well);
        }
    }

    public void show() {
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
            animate().alpha(1f).setDuration(300).start();
        }
    }

    public void hide() {
        animate().cancel();
        setVisibility(GONE);
    }
}
