// Stand-in for Minecraft's SoundEvents: only what Sanctuary calls.
package net.minecraft.sounds;

/**
 * Vanilla sound event constants with default-namespace ids.
 */
public class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
    public static final SoundEvent SNIFFER_EGG_PLOP = register("entity.sniffer.egg_plop");

    /**
     * Only builds the event; the game's register also adds it to the sound event registry.
     */
    private static SoundEvent register(String name) {
        return SoundEvent.createVariableRangeEvent(net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
    /**
     * Holder.direct wraps an unregistered event, where the game's fields hold registered reference
     * holders.
     */
    public static final net.minecraft.core.Holder<SoundEvent> AMBIENT_SOUL_SAND_VALLEY_LOOP = net.minecraft.core.Holder.direct(register("ambient.soul_sand_valley.loop"));
    public static final SoundEvent PORTAL_AMBIENT = register("block.portal.ambient");
    public static final SoundEvent WARDEN_HEARTBEAT = register("entity.warden.heartbeat");
    public static final SoundEvent WARDEN_LISTENING = register("entity.warden.listening");
    public static final SoundEvent END_PORTAL_SPAWN = register("block.end_portal.spawn");
    public static final SoundEvent FURNACE_FIRE_CRACKLE = register("block.furnace.fire_crackle");
    public static final net.minecraft.core.Holder<SoundEvent> UI_BUTTON_CLICK = net.minecraft.core.Holder.direct(register("ui.button.click"));
    public static final SoundEvent PARROT_AMBIENT = register("entity.parrot.ambient");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("entity.warden.sonic_boom");
    public static final SoundEvent CREEPER_PRIMED = register("entity.creeper.primed");
    public static final SoundEvent GUARDIAN_ATTACK = register("entity.guardian.attack");
    public static final net.minecraft.core.Holder<SoundEvent> GENERIC_EXPLODE = net.minecraft.core.Holder.direct(register("entity.generic.explode"));
    public static final SoundEvent TNT_PRIMED = register("entity.tnt.primed");
    public static final SoundEvent FLINTANDSTEEL_USE = register("item.flintandsteel.use");
}
