/*
 * Sets a particle's starting rotation to a random whole-number angle taken from a fixed range.
 */
package qsbk.app.werewolf.leonids.initializer;

import java.util.Random;

import qsbk.app.werewolf.leonids.Particle;

/**
 * 角度初始化器
 */
public class AngleInitializer implements Initializer {

    private int mMinAngle;
    private int mMaxAngle;

    public AngleInitializer(int minAngle, int maxAngle) {
        mMinAngle = minAngle;
        mMaxAngle = maxAngle;
    }

    @Override
    public void initParticle(Particle p, Random r) {
        // Equal bounds skip Random, because nextInt(0) throws; otherwise min 0 and max 360 give 0
        // to 359, never max itself.
        p.mInitialRotation = mMinAngle == mMaxAngle ? mMinAngle : (r.nextInt(mMaxAngle - mMinAngle) + mMinAngle);
    }
}
