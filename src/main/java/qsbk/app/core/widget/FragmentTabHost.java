package qsbk.app.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The support library's fragment tab host, under the name the layouts use. */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {
    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
