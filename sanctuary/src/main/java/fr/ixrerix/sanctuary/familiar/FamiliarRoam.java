/*
 * Moves a familiar in short idle walks around an anchor point, advancing one step per tick call.
 * Each tick picks a radius from guarding state and temperament, then does one of three things. It
 * steers the pet back when it strays too far, watches the current destination until it is reached,
 * stalls or times out, or tries up to eight random reachable spots at most every 30 ticks. The
 * fields carry this state between calls, reset and suspend clear it, and finish ends a walk and
 * schedules the next choice.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.companion.CompanionWorld;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class FamiliarRoam {
  private Vec3 destination;
  /**
   * progress and progressAt hold the last position where the pet had clearly moved, and the tick
   * when that happened, for stall detection.
   */
  private Vec3 progress;
  private int nextChoice;
  private int started;
  /**
   * repath is the tick before which the walk back is not issued again.
   */
  private int progressAt;
  private int repath;
  private boolean returning;

  public void reset(FamiliarEntity pet) {
    destination = null; returning = false; nextChoice = pet.tickCount + 20;
    pet.getNavigation().stop();
  }

  /**
   * Resets only while walking or returning, so an idle pet's next choice is not pushed back every
   * call.
   */
  public void suspend(FamiliarEntity pet) { if (destination != null || returning) reset(pet); }

  public void tick(FamiliarEntity pet, Vec3 anchor) {
    ServerPlayer owner = pet.owner();
    if (owner == null) return;
    FamiliarBond bond = FamiliarBattle.bond(owner);
    String mood = bond == null ? "calm" : bond.temperament();
    boolean protecting = bond != null && FamiliarBrain.guarding(owner);
    // The radius is 3 when guarding, 5 when curious, 4 when playful and 2.5 otherwise.
    double radius = protecting ? 3.0 : mood.equals("curious") ? 5.0 : mood.equals("playful") ? 4.0 : 2.5;
    boolean flying = pet.motion().flies(); boolean swimming = pet.motion().swims() && pet.isInWater();
    // The center is raised 1.6 for flyers, and 0.4 for swimmers when the owner is also in water.
    Vec3 center = anchor.add(0, flying ? 1.6 : swimming && owner.isInWater() ? 0.4 : 0.0, 0);
    int now = pet.tickCount;
    // Straying beyond radius + 3 starts a return; with radius 2.5 that is 5.5 blocks, compared
    // squared as 30.25.
    if (pet.position().distanceToSqr(center) > (radius + 3.0) * (radius + 3.0)) returning = true;
    if (returning) {
      // The return ends within 2.5 blocks (6.25 squared), and the move toward the center is
      // reissued every 10 ticks at speed 1.15, but only while the center is safe.
      if (pet.position().distanceToSqr(center) < 6.25) { returning = false; finish(pet, mood); }
      else if (now >= repath) { repath = now + 10; if (safe(pet, center, swimming)) pet.getNavigation().moveTo(center.x, center.y, center.z, 1.15); }
      return;
    }
    if (destination != null) {
      // A walk ends when the destination falls more than radius + 2 from a moved center, the pet
      // is within about 0.89 blocks (0.8 squared), navigation is done, 160 ticks have passed or 60
      // ticks went by without progress.
      if (destination.distanceToSqr(center) > (radius + 2.0) * (radius + 2.0) || pet.position().distanceToSqr(destination) < 0.8
          || pet.getNavigation().isDone() || now - started > 160 || now - progressAt > 60) finish(pet, mood);
      else {
        // Only a move of more than 0.3 blocks (0.09 squared) counts as progress.
        if (progress == null || progress.distanceToSqr(pet.position()) > 0.09) { progress = pet.position(); progressAt = now; }
        pet.getLookControl().setLookAt(destination.x, destination.y + pet.getEyeHeight(), destination.z, 20, 25);
      }
      return;
    }
    if (now < nextChoice) return;
    nextChoice = now + 30;
    for (int attempt = 0; attempt < 8; attempt++) {
      double angle = pet.getRandom().nextDouble() * Math.PI * 2.0;
      // The distance lies between 1 and the radius.
      double distance = 1.0 + pet.getRandom().nextDouble() * (radius - 1.0);
      Vec3 candidate = center.add(Math.cos(angle) * distance, (flying || swimming) ? pet.getRandom().nextDouble() * 1.2 - 0.6 : 0, Math.sin(angle) * distance);
      if (!flying && !swimming) {
        BlockPos base = BlockPos.containing(candidate);
        boolean found = false;
        // A walker scans from 2 blocks above to 3 below for air over a full block and snaps to
        // that block's bottom center.
        for (int dy = 2; dy >= -3; dy--) {
          BlockPos pos = base.above(dy);
          if (pet.level().hasChunkAt(pos) && pet.level().hasChunkAt(pos.below())
              && pet.level().getBlockState(pos.below()).isCollisionShapeFullBlock(pet.level(), pos.below())
              && pet.level().getBlockState(pos).isAir()) { candidate = Vec3.atBottomCenterOf(pos); found = true; break; }
        }
        if (!found) continue;
      }
      // Spots within 1.5 blocks of the pet (2.25 squared) or unsafe spots are skipped.
      if (candidate.distanceToSqr(pet.position()) < 2.25 || !safe(pet, candidate, swimming)) continue;
      Path path = pet.getNavigation().createPath(BlockPos.containing(candidate), 0);
      if (path != null && path.canReach()
          && pet.getNavigation().moveTo(path, mood.equals("playful") ? 0.85 : mood.equals("curious") ? 0.7 : 0.55)) {
        destination = candidate; progressAt = now; started = now; progress = pet.position(); return;
      }
    }
  }

  private boolean safe(FamiliarEntity pet, Vec3 point, boolean swimming) {
    BlockPos pos = BlockPos.containing(point); Level level = pet.level();
    // Requires loaded chunks between pet and point, the world border, move permission, water for
    // swimmers, no lava and room for the pet's box shifted to the point.
    return CompanionWorld.loaded(level, pet.position(), point) && level.getWorldBorder().isWithinBounds(pos)
        && CompanionWorld.permitted(pet.owner(), pos, "move") && (!swimming || level.getFluidState(pos).is(FluidTags.WATER))
        && !level.getFluidState(pos).is(FluidTags.LAVA) && level.noCollision(pet, pet.getBoundingBox().move(point.subtract(pet.position())));
  }

  private void finish(FamiliarEntity pet, String mood) {
    destination = null; pet.getNavigation().stop();
    // The next choice waits 25 ticks when playful, 50 when curious and 100 otherwise, plus 0 to 39
    // random ticks.
    nextChoice = pet.tickCount + (mood.equals("playful") ? 25 : mood.equals("curious") ? 50 : 100)
        + pet.getRandom().nextInt(40);
  }
}
