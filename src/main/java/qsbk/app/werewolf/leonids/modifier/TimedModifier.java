/*
 * Contract for updating a particle's state from a time in milliseconds.
 */
package qsbk.app.werewolf.leonids.modifier;

import qsbk.app.werewolf.leonids.Particle;

/**
 * 粒子系统修饰器
 */
public interface TimedModifier {
    void apply(Particle particle, long miliseconds);
}
