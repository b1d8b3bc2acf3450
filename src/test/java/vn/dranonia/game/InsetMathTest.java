/*
 * Pins InsetMath: cardWidth takes both insets and a gap on each side from the width, then clamps
 * between 1 and the maximum (400−40−40−2×24 = 272). bottomOverlap stays between 0 and the view
 * height.
 */
package vn.dranonia.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InsetMathTest {
    @Test
    public void cardWidthLeavesRoomForInsetsAndGapsWithinOneAndMax() {
        assertEquals(272, InsetMath.cardWidth(400, 40, 40, 24, 320));
        assertEquals(320, InsetMath.cardWidth(400, 20, 20, 10, 320));
        assertEquals(1, InsetMath.cardWidth(100, 60, 60, 24, 320));
    }

    @Test
    public void bottomOverlapIsClampedToTheViewHeight() {
        assertEquals(300, InsetMath.bottomOverlap(0, 1000, 700));
        assertEquals(0, InsetMath.bottomOverlap(0, 600, 700));
        assertEquals(1000, InsetMath.bottomOverlap(900, 1000, 700));
    }
}
