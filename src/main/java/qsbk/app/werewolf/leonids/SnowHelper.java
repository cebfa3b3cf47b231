/*
 * Adds and removes a full-size SnowField view on a parent container: startParticleSystem adds one
 * only when none exists and the snow setting is on, and cancelParticleSystem removes it. SnowField
 * redraws itself every frame, emits flakes at a fixed rate measured from its own clock, moves each
 * Particle and drops the ones past their lifetime. The night flag is only stored and read back
 * here.
 */
package qsbk.app.werewolf.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import qsbk.app.werewolf.leonids.initializer.AngleInitializer;
import qsbk.app.werewolf.leonids.initializer.Initializer;
import qsbk.app.werewolf.leonids.initializer.RotationSpeedInitializer;
import qsbk.app.werewolf.leonids.initializer.ScaleInitializer;
import qsbk.app.werewolf.leonids.modifier.ScaleModifier;
import qsbk.app.werewolf.leonids.modifier.TimedModifier;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.MusicSettings;

/**
 * Night snow over the room. The flakes are particles drawn in a view laid over the snow layout
 * (or over the activity's content when the snow layout is not a view group). Snow only starts
 * while the snow switch in the settings is on.
 */
public class SnowHelper {
    /**
     * Cap on live flakes; emissions that fall due while the cap is reached are skipped, not
     * queued.
     */
    private static final int MAX_FLAKES = 60;
    private static final int FLAKES_PER_SECOND = 6;
    private final ViewGroup mParent;
    private SnowField mField;
    private boolean mNight;

    public SnowHelper(Activity activity, View snowLayout) {
        // When the snow layout is not a view group, the activity's content frame is used, so the
        // snow then covers the whole content area.
        mParent = snowLayout instanceof ViewGroup ? (ViewGroup) snowLayout
                : (ViewGroup) activity.findViewById(android.R.id.content);
    }

    public boolean isNight() {
        return mNight;
    }

    public void setNight(boolean night) {
        mNight = night;
    }

    public boolean isSnowing() {
        return mField != null;
    }

    public void startParticleSystem() {
        // A second call while snowing does nothing, so at most one field is attached.
        if (mField == null && mParent != null && MusicSettings.getSwitchSnow()) {
            mField = new SnowField(mParent.getContext());
            mParent.addView(mField, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void cancelParticleSystem() {
        if (mField != null) {
            mParent.removeView(mField);
            // Clearing the field lets the next start create a fresh view with its own clock and
            // emission count.
            mField = null;
        }
    }

    /**
     * Emits flakes along the top edge; each falls for as long as it takes to cross the view and
     * shrinks away in its last second.
     */
    private static class SnowField extends View {
        private final Random mRandom = new Random();
        private final List<Particle> mFlakes = new ArrayList<>();
        private final List<Initializer> mInitializers = Arrays.<Initializer>asList(
                new ScaleInitializer(0.4f, 1.2f), new AngleInitializer(0, 360), new RotationSpeedInitializer(-90, 90));
        private final Bitmap mFlake;
        private final float mDensity;
        /**
         * Time zero for emission and for flake ages, taken when the field is constructed.
         */
        private final long mStart = SystemClock.uptimeMillis();
        /**
         * Emissions counted so far, skipped ones included, compared with how many the elapsed time
         * calls for.
         */
        private int mEmitted;

        SnowField(Context context) {
            super(context);
            mDensity = context.getResources().getDisplayMetrics().density;
            // An 8 dp square filled with a white-to-transparent radial gradient gives one soft
            // round flake, shared by every particle.
            int size = AppHelper.dp2Int(8);
            mFlake = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new RadialGradient(size / 2f, size / 2f, size / 2f, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            new Canvas(mFlake).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis() - mStart;
            // E.g. 2,500 ms elapsed gives 15 due; after a long gap between frames, several flakes
            // come out in one frame.
            int due = (int) (now * FLAKES_PER_SECOND / 1000);
            for (; mEmitted < due; mEmitted++) {
                // Before layout the height is 0, so emissions are skipped then instead of getting
                // a zero lifetime.
                if (mFlakes.size() < MAX_FLAKES && getHeight() > 0) {
                    mFlakes.add(newFlake(now));
                }
            }
            Iterator<Particle> it = mFlakes.iterator();
            while (it.hasNext()) {
                Particle flake = it.next();
                // update returns false once a flake is past its lifetime; removing through the
                // iterator is allowed during this loop.
                if (flake.update(now)) {
                    flake.draw(canvas);
                } else {
                    it.remove();
                }
            }
            // Asks for the next frame, so the field keeps animating for as long as it stays
            // attached.
            postInvalidateOnAnimation();
        }

        private Particle newFlake(long now) {
            Particle flake = new Particle(mFlake);
            for (Initializer initializer : mInitializers) {
                // The initializers set the random scale, angle and rotation speed; the speeds are
                // set by hand below.
                initializer.initParticle(flake, mRandom);
            }
            // Fall speed in px per ms, 0.03 to 0.08 dp/ms; e.g. density 2 gives 0.06 to 0.16.
            flake.mSpeedY = (0.03f + mRandom.nextFloat() * 0.05f) * mDensity;
            // Sideways drift of up to 0.01 dp/ms either way.
            flake.mSpeedX = (mRandom.nextFloat() - 0.5f) * 0.02f * mDensity;
            // Lifetime is the time needed to fall the view height plus one flake; e.g. height
            // 1,000 px, flake 16 px and speed 0.1 px/ms give 10,160 ms.
            long timeToLive = (long) ((getHeight() + mFlake.getHeight()) / flake.mSpeedY);
            List<TimedModifier> melt = new ArrayList<>();
            // Math.max keeps the start of the melt at zero or later, so a flake living under a
            // second shrinks from its birth.
            melt.add(new ScaleModifier(flake.mScale, 0f, Math.max(0, timeToLive - 1000), timeToLive));
            // x is random across the width, with the bound kept at least 1 because nextInt needs a
            // positive bound; activate centres the bitmap on y 0, so flakes start half above the
            // top edge.
            flake.activate(now, timeToLive, mRandom.nextInt(Math.max(1, getWidth())), 0, melt);
            return flake;
        }
    }
}
