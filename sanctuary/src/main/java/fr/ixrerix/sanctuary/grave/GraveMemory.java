/*
 * Captures who died, when, where and how, and writes it both as tag fields and as four item lore
 * lines.
 */
package fr.ixrerix.sanctuary.grave;

import fr.ixrerix.sanctuary.realtime.RealtimeService;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.component.ItemLore;

public record GraveMemory(String name, ZonedDateTime time, BlockPos position, String dimension, String damageType,
        Component cause, int deathNumber) {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static GraveMemory capture(ServerPlayer player, DamageSource source) {
        Component message = player.getCombatTracker().getDeathMessage();
        RegistryOps<Tag> ops = player.level().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // Round-trips the death message through the component codec with registry-aware NBT ops,
        // so cause holds the decoded form; a failure in either step throws.
        Component canonical = ComponentSerialization.CODEC.parse(ops,
                ComponentSerialization.CODEC.encodeStart(ops, message).getOrThrow()).getOrThrow();
        // The death number is the death stat plus one, computed as a long and capped at
        // Integer.MAX_VALUE, so 5 recorded deaths gives 6.
        return new GraveMemory(player.getName().getString(), RealtimeService.civilTime(player.level().getServer()),
                player.blockPosition().immutable(), player.level().dimension().identifier().toString(),
                source.getMsgId(), canonical, (int) Math.min(Integer.MAX_VALUE,
                        1L + player.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS))));
    }

    public void write(CompoundTag marker) {
        marker.putInt("death_number", deathNumber);
        marker.putString("name", name);
        // The UTC instant and the zone id are stored apart so the local time can be rebuilt; cause
        // is not written here.
        marker.putString("died_at", time.toInstant().toString());
        marker.putString("timezone", time.getZone().getId());
        marker.putString("dimension", dimension);
        marker.putInt("x", position.getX());
        marker.putInt("y", position.getY());
        marker.putInt("z", position.getZ());
        marker.putString("damage_type", damageType);
    }

    /**
     * The date is formatted in the captured zone's local time, with the zone id passed as a
     * separate argument.
     */
    public ItemLore lore() {
        return new ItemLore(List.of(
                line("died_at", DATE.format(time), time.getZone().getId()),
                line("death_cause", cause),
                line("death_location", Integer.toString(position.getX()), Integer.toString(position.getY()), Integer.toString(position.getZ())),
                line("death_dimension", dimension)));
    }

    private static Component line(String key, Object... args) {
        // Lines are grey and set non-italic, since lore text is italic by default.
        return GraveService.label(key, args).copy().withStyle(style -> style.withColor(0xAAAAAA).withItalic(false));
    }
}
