/*
 * Checks Interpolation's float and int blends against hand-worked values, including a weight
 * outside 0 to 1.
 */
package graphics.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterpolationTest {

    @Test
    public void lerpWeightsStartAndEnd() {
        assertEquals(2f, Interpolation.lerp(2f, 6f, 0f), 0f);
        assertEquals(6f, Interpolation.lerp(2f, 6f, 1f), 0f);
        assertEquals(4f, Interpolation.lerp(2f, 6f, 0.5f), 0f);
        // A weight of 2 gives 2 + (6 - 2) * 2 = 10, so the weight is not clamped to 0 to 1.
        assertEquals(10f, Interpolation.lerp(2f, 6f, 2f), 0f);
    }

    @Test
    public void lerpIntRoundsTiesUp() {
        // 10 + (20 - 10) * 0.25 is 12.5, a tie, which must come out as 13.
        assertEquals(13, Interpolation.lerpInt(10, 20, 0.25f));
        assertEquals(12, Interpolation.lerpInt(10, 20, 0.2f));
    }
}
