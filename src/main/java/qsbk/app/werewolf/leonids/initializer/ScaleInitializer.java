/*
 * Gives each particle a random starting scale within a float range.
 */
package qsbk.app.werewolf.leonids.initializer;

import java.util.Random;

import qsbk.app.werewolf.leonids.Particle;

/**
 * 缩放初始化器
 */
public class ScaleInitializer implements Initializer {

    private float mMinScale;
    private float mMaxScale;

    public ScaleInitializer(float minScale, float maxScale) {
        mMinScale = minScale;
        mMaxScale = maxScale;
    }

    @Override
    public void initParticle(Particle p, Random r) {
        // A draw of 0.25 with min 0.5 and max 1.5 gives 0.5 + 0.25 × 1.0 = 0.75.
        p.mScale = r.nextFloat()*(mMaxScale-mMinScale) + mMinScale;
    }

}
