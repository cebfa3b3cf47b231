package qsbk.app.werewolf.ui.fragment;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.ui.MainActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabsTest extends AppTestBase {
    private ActivityController<MainActivity> main;

    @After
    public void close() {
        if (main != null) main.pause().stop().destroy();
    }

    static void dump(android.view.View v, String ind) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "' color=" + Integer.toHexString(((android.widget.TextView) v).getCurrentTextColor()) : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        signIn("13911000001");
        grantCameraAndMicrophone();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).create();
        android.widget.TabWidget tw0 = ((android.widget.TabHost) main.get().findViewById(android.R.id.tabhost)).getTabWidget();
        System.out.println("TW after create " + tw0.getChildCount());
        tw0.setOnHierarchyChangeListener(new android.view.ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(android.view.View p, android.view.View c) { }
            public void onChildViewRemoved(android.view.View p, android.view.View c) { new Exception("REMOVED").printStackTrace(System.out); }
        });
        main.start().postCreate(null).resume().visible();
        MainActivity act = main.get();
        waitFor("x", () -> false == true || System.currentTimeMillis() < 0 || true);
        for (int i = 0; i < 5; i++) {
            ((android.widget.TabHost) act.findViewById(android.R.id.tabhost)).setCurrentTab(i);
            long end = System.currentTimeMillis() + 1500;
            qsbk.app.werewolf.ui.MainJobsTest.settle("t", () -> System.currentTimeMillis() > end);
            show("tab" + i, act);
            android.widget.TabWidget tw = ((android.widget.TabHost) act.findViewById(android.R.id.tabhost)).getTabWidget();
            android.widget.TabHost th = act.findViewById(android.R.id.tabhost);
            System.out.println("TW " + tw + " count=" + tw.getChildCount() + " th.children=" + th.getChildCount() + " found=" + th.findViewById(android.R.id.tabs) + " tw.parent=" + tw.getParent());
        }
    }
}
