/*
 * A text view that reports itself focused at all times, so a TextView marquee scroll can run
 * without the view holding real focus.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class Marquee extends AppCompatTextView {

    public Marquee(Context context) {
        super(context);
    }

    public Marquee(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Marquee(Context context, AttributeSet attrs,
                   int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
