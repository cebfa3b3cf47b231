package qsbk.app.werewolf.ui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's TabHost run under Robolectric: its default shadow keeps the tab specs to
 * itself and adds the tab indicators to the TabHost beside the TabWidget, so no tab bar shows.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
