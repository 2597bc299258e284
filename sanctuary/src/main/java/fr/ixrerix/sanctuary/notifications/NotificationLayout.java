/*
 * Places a notification box for a screen of size w by h. It picks a column x from the anchor and
 * limits the vertical band, adding the boss bar and subtitle areas to the given obstacles. It then
 * splits the band into the free gaps left by the obstacles in that column. The gap that fits the
 * most of the desired height wins; the position nearest the anchor's row target breaks ties.
 */
package fr.ixrerix.sanctuary.notifications;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Pure placement of a notification box around screen obstacles. */
public final class NotificationLayout {
    /**
     * Constants are in row-major order: BOTTOM_RIGHT has ordinal 8, so column 8 % 3 = 2 and row 8
     * / 3 = 2.
     */
    public enum Position {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        CENTER_LEFT, CENTER, CENTER_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

        public int column() { return ordinal() % 3; }

        public int row() { return ordinal() / 3; }
    }

    public record Box(int x, int y, int width, int height) {
        /**
         * Boxes with no area never intersect, and boxes that only share an edge do not count.
         */
        public boolean intersects(Box other) {
            return width > 0 && height > 0 && other.width > 0 && other.height > 0
                    && x < other.x + other.width && x + width > other.x
                    && y < other.y + other.height && y + height > other.y;
        }
    }

    private NotificationLayout() {}

    /** Returns the box in the largest free gap of the anchor's column, closest to the anchor. */
    public static Box place(Position anchor, int w, int h, int desired, int bossBottom, int bossHalfWidth,
                                       boolean subtitles, List<Box> obstacles) {
        // Example: w = 320 gives width 320 / 2 - 12 = 148, a centre x of (320 - 148) / 2 = 86 and
        // a right x of 320 - 148 - 6 = 166.
        int width = Math.max(1, Math.min(222, w / 2 - 12));
        int x = switch (anchor.column()) {
            case 0 -> 6;
            case 1 -> (w - width) / 2;
            default -> w - width - 6;
        };
        int top = 6;
        int bottom = Math.max(top, h - 50);

        // Columns overlapping the screen centre stop higher above the bottom edge.
        if (x < w / 2 + 110 && x + width > w / 2 - 110) {
            bottom = Math.max(top, h - 72);
        }

        // Boss bars use the top centre; subtitles occupy the bottom right.
        ArrayList<Box> occupied = new ArrayList<>(obstacles);
        if (bossBottom > 0) {
            occupied.add(new Box(w / 2 - bossHalfWidth, 0, bossHalfWidth * 2, bossBottom + 4));
        }
        if (subtitles) occupied.add(new Box(w - 224, h - 112, 224, 112));

        // Keeps obstacles that overlap the column horizontally, with 2 pixels of margin on the
        // column and 4 on the obstacle, sorted top to bottom so the sweep below works.
        List<Box> blocked = occupied.stream()
                .filter(box -> box.width > 0 && box.height > 0
                        && x - 2 < box.x + box.width + 4 && x + width + 2 > box.x - 4)
                .sorted(Comparator.comparingInt(Box::y))
                .toList();

        ArrayList<Box> gaps = new ArrayList<>();
        int cursor = top;
        for (Box b : blocked) {
            // Each gap ends 4 pixels above an obstacle. The cursor only moves down (max), so an
            // obstacle nested inside an earlier one cannot reopen space it covers.
            int end = Math.clamp(b.y - 4, top, bottom);
            if (end > cursor) gaps.add(new Box(x, cursor, width, end - cursor));
            cursor = Math.max(cursor, Math.clamp(b.y + b.height + 4, top, bottom));
        }
        if (cursor < bottom) gaps.add(new Box(x, cursor, width, bottom - cursor));

        // When every gap is blocked, the result is a zero-height box at the top.
        Box best = new Box(x, top, width, 0);
        long bestScore = Long.MIN_VALUE;
        for (Box gap : gaps) {
            int height = Math.min(desired, gap.height);
            int y = switch (anchor.row()) {
                case 0 -> gap.y;
                case 1 -> Math.clamp((h - height) / 2, gap.y, gap.y + gap.height - height);
                default -> gap.y + gap.height - height;
            };
            int target = switch (anchor.row()) {
                case 0 -> top;
                case 1 -> (h - height) / 2;
                default -> bottom - height;
            };
            // Fitted height dominates at 100000 per pixel, so distance to the target decides only
            // between equal heights while distances stay below that. On a tie the first gap, which
            // is the higher one, is kept.
            long score = height * 100000L - Math.abs(y - target);
            if (score > bestScore) {
                bestScore = score;
                best = new Box(x, y, width, height);
            }
        }
        return best;
    }
}
