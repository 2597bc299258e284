package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.ixrerix.sanctuary.cosmetics.AccessoryService;
import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarSize;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.BatRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.FrogRenderState;
import net.minecraft.client.renderer.entity.state.GuardianRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.RabbitRenderState;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;
import net.minecraft.client.renderer.entity.state.TurtleRenderState;
import net.minecraft.client.renderer.entity.state.WitherRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FamiliarRenderer extends EntityRenderer<FamiliarEntity, FamiliarRenderer.State> {
    private static final class Visual {
        final ItemStack egg;
        final Mob mob;
        final List<Field> animations;
        int tick = -1;

        Visual(ItemStack egg, Mob mob) {
            this.egg = egg;
            this.mob = mob;
            this.animations = Arrays.stream(mob.getClass().getFields())
                    .filter(f -> f.getType() == AnimationState.class && !Modifier.isStatic(f.getModifiers()))
                    .toList();
        }

        ItemStack egg() {
            return egg;
        }

        Mob mob() {
            return mob;
        }
    }

    /**
     * Keys are held weakly, so an entry goes away once its familiar entity is no longer
     * referenced.
     */
    private final WeakHashMap<FamiliarEntity, Visual> visuals = new WeakHashMap<>();

    public static final class State extends EntityRenderState {
        public EntityRenderer renderer;
        public EntityRenderState appearance;
        public float size = 0.5F;
        public float visualRadius = 0.35F;
        public boolean flying;
    }

    public FamiliarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.25F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(FamiliarEntity pet, float partialTick) {
        // Inflated by the familiar's size multiplier so large familiars are not culled.
        return super.getBoundingBoxForCulling(pet, partialTick)
                .inflate(0.85 * Math.max(1.0F, FamiliarSize.multiplier(pet.egg())));
    }

    @Override
    public void extractRenderState(FamiliarEntity pet, State state, float partialTick) {
        super.extractRenderState(pet, state, partialTick);
        state.flying = pet.motion().flies() && !pet.onGround();
        // Cleared first, so an early return below leaves nothing to draw this frame instead of a
        // stale delegate.
        state.renderer = null;
        state.appearance = null;
        Visual visual = visuals.get(pet);
        if (visual == null || !ItemStack.isSameItemSameComponents(visual.egg(), pet.egg())) {
            if (!(pet.egg().getItem() instanceof SpawnEggItem)) return;
            Entity entity = SpawnEggItem.getType(pet.egg()).create(pet.level(), EntitySpawnReason.MOB_SUMMONED);
            if (!(entity instanceof Mob mob)) return;
            mob.setId(pet.getId());
            mob.setUUID(pet.getUUID());
            mob.setBaby(true);
            visual = new Visual(pet.egg().copy(), mob);
            visuals.put(pet, visual);
        }
        Mob mob = visual.mob();
        // Copies both current and previous positions and rotations, so the delegate's partial-tick
        // interpolation follows the familiar's movement.
        mob.setPos(pet.position());
        mob.setYRot(pet.getYRot());
        mob.setXRot(pet.getXRot());
        mob.xOld = pet.xOld;
        mob.yOld = pet.yOld;
        mob.zOld = pet.zOld;
        mob.xo = pet.xo;
        mob.yo = pet.yo;
        mob.zo = pet.zo;
        mob.yRotO = pet.yRotO;
        mob.xRotO = pet.xRotO;
        mob.setOnGround(pet.onGround());
        mob.setDeltaMovement(pet.getDeltaMovement());
        mob.yBodyRot = pet.yBodyRot;
        mob.yBodyRotO = pet.yBodyRotO;
        mob.yHeadRot = pet.yHeadRot;
        mob.yHeadRotO = pet.yHeadRotO;
        mob.tickCount = pet.tickCount;
        mob.hurtTime = pet.hurtTime;
        mob.hurtDuration = pet.hurtDuration;
        // Runs before the delegate state is created, so that state sees this tick's animation
        // states.
        animate(pet, visual);
        mob.setAttached(AccessoryService.APPEARANCE, pet.getAttachedOrElse(
                AccessoryService.APPEARANCE, AccessoryService.Appearance.EMPTY));

        EntityRenderer<? super Mob, ?> renderer = entityRenderDispatcher.getRenderer(mob);
        EntityRenderState appearance = renderer.createRenderState(mob, partialTick);
        // Removes the delegate's own name tag; super.submit at the end of submit draws the
        // familiar's tag.
        appearance.nameTag = null;
        // Uses the brighter block light of the two states and the familiar's sky light. For
        // example, block light 5 and 12 give 12.
        appearance.lightCoords = LightCoordsUtil.pack(
                Math.max(LightCoordsUtil.block(state.lightCoords), LightCoordsUtil.block(appearance.lightCoords)),
                LightCoordsUtil.sky(state.lightCoords));
        if (appearance instanceof LivingEntityRenderState living) {
            living.walkAnimationPos = pet.walkAnimation.position(partialTick);
            living.walkAnimationSpeed = pet.walkAnimation.speed(partialTick);
            living.isInWater = pet.isInWater();
        }
        // Age in ticks including the frame fraction; it drives the smooth oscillations below.
        float age = pet.tickCount + partialTick;
        // Forces bats into the flying animation and never the resting one.
        if (appearance instanceof BatRenderState bat) {
            bat.isResting = false;
            bat.restAnimationState.stop();
            bat.flyAnimationState.startIfStopped(0);
        }
        if (appearance instanceof SlimeRenderState slime) {
            // Slimes sit at a fixed -0.08 on the ground and swing between -0.3 and 0.3 in the air.
            slime.squish = pet.onGround() ? -0.08F : (float) Math.sin(age * 0.45) * 0.3F;
        }
        if (appearance instanceof GuardianRenderState guardian) {
            guardian.tailAnimation = age * (pet.isInWater() ? 0.18F : 0.05F);
            guardian.spikesAnimation = 0.5F + (float) Math.sin(age * 0.07) * 0.2F;
        }
        if (appearance instanceof TurtleRenderState turtle) turtle.isOnLand = !pet.isInWater();
        if (appearance instanceof RabbitRenderState rabbit) {
            // In the air the jump repeats every 14 ticks. For example, age 21 gives 7 / 14 = 0.5.
            rabbit.jumpCompletion = pet.onGround() ? 0F : age % 14F / 14F;
            if (!pet.onGround()) rabbit.hopAnimationState.startIfStopped(pet.tickCount);
            else rabbit.hopAnimationState.stop();
        }
        if (appearance instanceof FrogRenderState frog) {
            frog.isSwimming = pet.isInWater();
            if (!pet.onGround() && !pet.isInWater()) frog.jumpAnimationState.startIfStopped(pet.tickCount);
            else frog.jumpAnimationState.stop();
        }
        if (appearance instanceof WitherRenderState wither) {
            // Gives each head its own phase (i × 2), so the heads sway independently by up to 18
            // degrees of yaw and 5 of pitch.
            for (int i = 0; i < wither.yHeadRots.length; i++) {
                wither.yHeadRots[i] = pet.yHeadRot + (float) Math.sin((pet.tickCount + partialTick) * 0.04 + i * 2) * 18;
                wither.xHeadRots[i] = pet.getXRot() + (float) Math.sin((pet.tickCount + partialTick) * 0.025 + i) * 5;
            }
        }

        state.renderer = renderer;
        state.appearance = appearance;
        // Applied after the state is stored, changing the same object the delegate will draw.
        if (CarryService.carried(pet)) CarryPose.apply(appearance);
        // The bounding box and the name-tag height below are both multiplied by this scale.
        state.size = FamiliarSize.renderScale(mob, pet.egg());
        float height = mob.getBbHeight() * state.size;
        state.boundingBoxWidth = mob.getBbWidth() * state.size;
        state.boundingBoxHeight = height;
        // Half of the larger scaled dimension, used to widen the fade distance for big familiars.
        state.visualRadius = Math.max(mob.getBbWidth() * state.size, height) * 0.5F;
        // Only moves an attachment that already exists, to 0.2 above the scaled height.
        if (state.nameTagAttachment != null) state.nameTagAttachment = new Vec3(0, height + 0.2, 0);
    }

    private static void animate(FamiliarEntity pet, Visual visual) {
        if (visual.tick == pet.tickCount) return;
        boolean first = visual.tick < 0;
        visual.tick = pet.tickCount;
        Mob mob = visual.mob;
        // Counts as moving above a squared speed of 0.0005, which is about 0.022 blocks per tick.
        boolean moving = pet.getDeltaMovement().lengthSqr() > 0.0005;
        boolean water = pet.isInWater();
        boolean flying = pet.motion().flies();
        if (mob instanceof EnderDragon dragon) {
            float dragonYaw = pet.getYRot() + 180F;
            // On the first call the history is filled with 64 copies of the current height and
            // yaw, so reads of older entries start from the present pose.
            if (first) for (int i = 0; i < 64; i++) dragon.flightHistory.record(pet.getY(), dragonYaw);
            dragon.flightHistory.record(pet.getY(), dragonYaw);
            dragon.oFlapTime = dragon.flapTime;
            dragon.flapTime += moving ? 0.08F : 0.12F;
        }
        if (mob instanceof Parrot parrot) {
            // Previous values are saved before advancing, so the renderer can interpolate between
            // them.
            parrot.oFlap = parrot.flap;
            parrot.oFlapSpeed = parrot.flapSpeed;
            parrot.flap += 0.8F;
            parrot.flapSpeed = pet.onGround() ? 0F : 1F;
        }
        if (mob instanceof Squid squid) {
            squid.xBodyRotO = squid.xBodyRot;
            squid.zBodyRotO = squid.zBodyRot;
            squid.oldTentacleAngle = squid.tentacleAngle;
            squid.oldTentacleMovement = squid.tentacleMovement;
            squid.tentacleMovement += water ? 0.16F : 0.06F;
            squid.tentacleAngle = (float) (Math.sin(squid.tentacleMovement) * 0.65 + 0.75);
            squid.xBodyRot = pet.getXRot();
            squid.zBodyRot = (float) Math.sin(pet.tickCount * 0.04) * 8;
        }
        // Handles only fields whose names contain walk, swim, idle or fly, with precedence swim,
        // then fly, then walk, then idle. Swim needs water and movement, fly needs flight while
        // airborne, walk needs movement without flight, and idle needs stillness. "underwater" and
        // "onground" in a name add further conditions.
        for (Field field : visual.animations) {
            String name = field.getName().toLowerCase(Locale.ROOT);
            boolean locomotion = name.contains("walk") || name.contains("swim") || name.contains("idle")
                    || name.contains("fly");
            if (!locomotion) continue;
            boolean active = name.contains("swim") ? water && moving
                    : name.contains("fly") ? flying && !pet.onGround()
                    : name.contains("walk") ? moving && !flying : !moving;
            if (name.contains("underwater")) active = active && water;
            if (name.contains("onground")) active = active && pet.onGround();
            try {
                AnimationState state = (AnimationState) field.get(mob);
                // startIfStopped keeps a running animation's start time, so calling it every tick
                // does not restart the animation.
                if (active) state.startIfStopped(pet.tickCount);
                else state.stop();
            } catch (IllegalAccessException exception) {
                // Rethrown as unchecked, because only public fields were collected, so access is
                // expected to succeed.
                throw new IllegalStateException("Native public animation became inaccessible", exception);
            }
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Returning here also skips super.submit, so no name tag or other base drawing happens.
        if (state.renderer == null || state.appearance == null) return;
        Minecraft client = Minecraft.getInstance();
        Vec3 center = new Vec3(state.x, state.y + 0.35, state.z);
        // The fade uses whichever is closer, the camera or the player's eyes. With no camera
        // position, only the player's distance counts.
        double distance = camera.pos == null ? Double.POSITIVE_INFINITY : center.distanceTo(camera.pos);
        if (client.player != null) distance = Math.min(distance, center.distanceTo(client.player.getEyePosition()));
        // Only flying familiars fade. Distance is reduced by how much visualRadius exceeds 0.425:
        // with radius 1.0 and distance 3, the effective distance is 2.425 and the opacity is about
        // 0.69.
        float opacity = state.flying
                ? FamiliarFade.opacity(Math.max(0, distance - Math.max(0, state.visualRadius - 0.425)))
                : 1F;
        // A fully transparent familiar is skipped, name tag included.
        if (opacity <= 0F) return;
        pose.pushPose();
        pose.scale(state.size, state.size, state.size);
        // The pop is in finally, so the pose stack stays balanced if the delegate throws.
        try {
            FamiliarFade.submit(opacity, () -> state.renderer.submit(state.appearance, pose, collector, camera));
        } finally {
            pose.popPose();
        }
        // Called after the pop, so the base drawing uses the unscaled pose; the name-tag height
        // was already scaled.
        super.submit(state, pose, collector, camera);
    }
}
