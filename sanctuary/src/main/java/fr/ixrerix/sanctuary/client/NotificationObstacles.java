package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.notifications.NotificationLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Screen areas the notification feed must avoid this frame: debug overlay columns and toasts. */
public final class NotificationObstacles {
    public static final List<NotificationLayout.Box> debug = new ArrayList<>();
    public static final List<NotificationLayout.Box> toasts = new ArrayList<>();

    private NotificationObstacles() {}

    /**
     * Adds an area given in the current pose's units, turned into whole GUI pixels; the box is
     * widened outward so a fractional edge is still covered.
     */
    public static void add(List<NotificationLayout.Box> list, GuiGraphicsExtractor g, float x, float y, float width, float height) {
        // Only the pose's scale and translation are read; any rotation or shear is ignored.
        float sx = g.pose().m00(), sy = g.pose().m11();
        float left = g.pose().m20() + x * sx, top = g.pose().m21() + y * sy;
        int x0 = (int) Math.floor(left), y0 = (int) Math.floor(top);
        // For example, scale 2, offset 10, x 3.3 and width 5 give 16.6 to 26.6, stored as x 16,
        // width 11.
        int x1 = (int) Math.ceil(left + width * sx), y1 = (int) Math.ceil(top + height * sy);
        // Areas that round to zero width or height are not added.
        if (x1 > x0 && y1 > y0) list.add(new NotificationLayout.Box(x0, y0, x1 - x0, y1 - y0));
    }
}
