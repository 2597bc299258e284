// Stand-in for Minecraft's PathNavigation: only what Sanctuary calls (no pathfinding here: no path is ever found).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;

    protected PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    /**
     * Always null in this stub, so every moveTo returns false and isDone stays true.
     */
    public Path createPath(BlockPos pos, int accuracy) { return null; }
    public Path createPath(Entity entity, int accuracy) { return null; }
    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(createPath(entity, 1), speed); }
    public boolean moveTo(Path path, double speed) { this.path = path; return path != null; }
    public boolean isDone() { return path == null; }
    public void stop() { path = null; }
}
