/*
 * Fills itself with the view_rob_role layout and shows the roles of a RobRoleMessage in a
 * horizontal RecyclerView, with a close button that hides the view. bindData must run before
 * onOntimeUpdate, because onOntimeUpdate reads mData. onOntimeUpdate disables the first role whose
 * name matches case-insensitively, then refreshes the adapter. bindData also starts a countdown
 * that shows one number per second and hides the view once it goes below zero.
 */
package qsbk.app.werewolf.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.RobRoleAdapter;
import qsbk.app.werewolf.model.RobRoleMessage;
import qsbk.app.werewolf.model.RobRoleOntimeMessage;
import qsbk.app.werewolf.model.Role;

/**
 * 抢角色dialog
 */
public class RobRoleView extends FrameLayout {
    private RobRoleMessage mData;
    public RobRoleView(Context context) {
        this(context, null);
    }

    public RobRoleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RobRoleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.view_rob_role, this);
        findViewById(R.id.iv_close).setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Closing only hides the view. mData is kept, and a running countdown stops at its
                // next step because the step checks visibility.
                setVisibility(GONE);
            }
        });
    }

    public void bindData(RobRoleMessage msg){
        mData = msg;
        setVisibility(VISIBLE);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // A new horizontal layout manager and adapter are created on every bind.
        RobRoleAdapter adapter = new RobRoleAdapter(getContext(), msg.roles);
        recyclerView.setAdapter(adapter);
        doStartGameCountDown(msg.count);
    }

    public void onOntimeUpdate(RobRoleOntimeMessage msg) {
        for (int i=0; i<mData.roles.size(); i++) {
            Role role = mData.roles.get(i);
            // Only the first matching role is disabled. If no role matches, nothing changes, but
            // the list is still refreshed.
            if (role.role.equalsIgnoreCase(msg.role)) {
                role.enable = false;
                break;
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Each step shows max(count, 0), animates for one second, then calls itself with count - 1.
     * Example: count 3 animates 3, 2, 1, 0. At -1 it shows "0" and hides the view.
     */
    private void doStartGameCountDown(final int count) {
        TextView tv = (TextView) findViewById(R.id.tv_count_down);
        tv.setVisibility(VISIBLE);
        tv.setText(String.valueOf(Math.max(count,0)));
        // The view not being VISIBLE also ends the chain, so closing the dialog stops the
        // countdown.
        if (count < 0 || getVisibility()!=VISIBLE) {
            setVisibility(GONE);
            return;
        }
        AnimatorSet set = new AnimatorSet();
        // The keyframes are spread over the 1000 ms. Alpha fades in during the first tenth and out
        // during the last, while the Y scale pops from 0.4 to 1.15 and settles at 1.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(tv, View.ALPHA,
                new float[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 0});
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(tv, View.SCALE_Y,
                new float[]{0.4f, 1.15f, 1, 1, 1, 1, 1, 1, 1, 1});
        set.setDuration(1000);
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(anim1, anim2);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                doStartGameCountDown(count - 1);
            }
        });
        set.start();
    }
}
