/*
 * Gives each particle a random rotation speed, spread evenly over a float range set once in the
 * constructor.
 */
package qsbk.app.werewolf.leonids.initializer;

import java.util.Random;

import qsbk.app.werewolf.leonids.Particle;

/**
 * 旋转速度初始化器
 */
public class RotationSpeedInitializer implements Initializer {

    private float mMinRotationSpeed;
    private float mMaxRotationSpeed;

    public RotationSpeedInitializer(float minRotationSpeed, float maxRotationSpeed) {
        mMinRotationSpeed = minRotationSpeed;
        mMaxRotationSpeed = maxRotationSpeed;
    }

    @Override
    public void initParticle(Particle p, Random r) {
        // nextFloat is in [0, 1), so min -90 and max 90 give speeds from -90 up to just under 90.
        p.mRotationSpeed = r.nextFloat()
                * (mMaxRotationSpeed - mMinRotationSpeed) + mMinRotationSpeed;
    }
}
