/*
 * Integer layout helpers that clamp a card width and a bottom overlap to usable ranges.
 */
package vn.dranonia.game;

public final class InsetMath {
    private InsetMath() {}

    public static int cardWidth(int total, int left, int right, int gap, int max) {
        return Math.max(1, Math.min(max, total - left - right - gap * 2));
    }

    public static int bottomOverlap(int offset, int height, int screenHeight) {
        // Example: offset 900, height 200 and screen 1000 give an overlap of 100.
        return Math.max(0, Math.min(height, offset + height - screenHeight));
    }
}
