/*
 * Contract for setting one starting property of a particle from a shared Random.
 */
package qsbk.app.werewolf.leonids.initializer;

import java.util.Random;

import qsbk.app.werewolf.leonids.Particle;

/**
 * 初始化器
 */
public interface Initializer {

    void initParticle(Particle p, Random random);

}
