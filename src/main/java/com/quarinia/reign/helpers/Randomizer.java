/*
 * Static wrappers around Math.random that scale its result in [0, 1) onto a range from start to
 * stop, with stop excluded. The result is returned as int, long, float, double or boolean.
 */
package com.quarinia.reign.helpers;

public class Randomizer {


    public static final int rand(int stop) {
        return rand(0, stop);
    }

    /**
     * Example: rand(2, 5) scales [0, 1) by 3 to get [0, 3), then adds 2 to get [2, 5). The int
     * cast drops the fraction, so the result is 2, 3 or 4 and never 5.
     */
    public static final int rand(int start, int stop) {
        return (int) ((Math.random() * (stop - start)) + start);
    }

    public static final long randl(long stop) {
        return randl(0, stop);
    }

    public static final long randl(long start, long stop) {

        return (long) ((Math.random() * (stop - start)) + start);
    }

    public static final float randf() {
        return randf(1.0f);
    }

    public static final float randf(float stop) {
        return randf(0.0f, stop);
    }

    public static final float randf(float start, float stop) {

        return (float) ((Math.random() * (stop - start)) + start);
    }

    public static final double randd() {
        return Math.random();
    }

    public static final double randd(double stop) {
        return Math.random() * stop;
    }

    public static final double randd(double start, double stop) {
        return (Math.random() * (stop - start)) + start;
    }

    public static final boolean randb() {
        return randb(0.5);
    }

    /**
     * A chance of 0 never gives true and a chance of 1 always does, because Math.random is below
     * 1. The no-argument form is a fair coin.
     */
    public static final boolean randb(double chance) {
        return Math.random() < chance;
    }

}
