/*
 * A LinearLayout that plays the WerewolfMusicManager button-press sound whenever a touch goes down
 * on it.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import qsbk.app.werewolf.utils.WerewolfMusicManager;

public class TabLinearLayout extends LinearLayout {
    public TabLinearLayout(Context context) {
        this(context, null);
    }

    public TabLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    WerewolfMusicManager.getInstance().playButtonPressMusic();
                }
                // Returning false leaves the touch unconsumed, so normal touch and click handling
                // still run after the sound.
                return false;
            }
        });
    }
}
