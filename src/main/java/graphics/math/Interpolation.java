package graphics.math;

import kotlin.math.MathKt;

public abstract class Interpolation {

    /**
     * Linearly interpolate between [start] and [end] by weighting them with
     * (1 - [fraction]) and [fraction].
     */
    public static final float lerp(float start, float end, float fraction) {
        // Fraction 0 gives start, 1 gives end; values outside 0..1 extrapolate.
        return (1 - fraction) * start + fraction * end;
    }

    /**
     * Linearly interpolate from [a] to [b] by multiplying the [fraction]
     * times the difference and adding the rounded result to [a].
     */
    public static final int lerpInt(int a, int b, float fraction) {
        // Example: lerpInt(10, 20, 0.25f) gives 10 + round(2.5) = 13, since ties round up.
        return a + MathKt.roundToInt((double) (b - a) * fraction);
    }
}
