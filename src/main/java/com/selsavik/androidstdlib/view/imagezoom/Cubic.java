package com.selsavik.androidstdlib.view.imagezoom;

/**Collection of cubic easing functions.*/
public class Cubic {

    /**
     * Limited easing out version here.
     * @param inTime Actual time value
     * @param begin Beginning of easing
     * @param change Ending of easing
     * @param duration Base time duration
     * @return normalized float value
     */
    public static float easeOut(float inTime, float begin, float change, float duration) {

        float time = inTime;
        // Maps time onto [-1, 0], so t^3 + 1 runs from 0 to 1. The result goes from begin to begin
        // + change; at half the duration t = -0.5, giving 0.875 of change. duration must be
        // non-zero.
        time = time / duration - 1f;
        return change * (time * time * time + 1f) + begin;
    }

}
