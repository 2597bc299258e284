package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The cosmetic accessory loadout: accessory slot 1 holds the cape and slot 2 the
 * head item.
 *
 * <h2>Synced appearance</h2>
 * A player's equipped cosmetics are cached into the {@link #APPEARANCE} data
 * attachment, which Fabric's attachment API keeps in sync with every client, so
 * other players can read each other's cape and head straight off that attachment.
 *
 * <p>Familiars are handled by their own system ({@link FamiliarService}) and
 * never pass through {@link #publish}.
 */
public final class AccessoryService {

    /** The Zero Cape item, a single-stack cosmetic. */
    public static final Item ZERO_CAPE = Registry.register(BuiltInRegistries.ITEM, SanctuaryMod.id("zero_cape"),
            new Item(new Item.Properties().stacksTo(1)
                    .setId(ResourceKey.create(Registries.ITEM, SanctuaryMod.id("zero_cape")))));

    private AccessoryService() {}

    public static void register() {
        // Registered for the configuration phase only; the payload carries no data, so its arrival
        // alone is the signal.
        PayloadTypeRegistry.clientboundConfiguration().register(Capability.TYPE, Capability.CODEC);

        // The Zero Cape is listed in the Tools & Utilities creative tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(entries -> entries.accept(ZERO_CAPE));

        // Check every player every tick; publish only writes the attachment when the gear changed.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs at the end of every server tick for every online player, so publish must stay
            // cheap when nothing changed.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) publish(player);
        });

        // These services are registered from here, so calling AccessoryService.register once also
        // sets them up.
        FamiliarService.register();
        CompanionService.register();
        HeadCosmeticService.register();
        HeadBlockService.register();
        HeadTntService.register();
        MobHeadService.register();
        CarryService.register();
    }

    /**
     * Caches the player's equipped cloak + head into the synced {@link #APPEARANCE}
     * attachment — but only when that gear actually changed, so the attachment sync
     * stays quiet.
     */
    public static void publish(Player player) {
        // Only the server writes the attachment; on a client the call does nothing, so syncing
        // always flows from server to clients.
        if (!(player instanceof ServerPlayer)) return;
        AccessoryContainer items = AccessoryAccess.of(player);
        // Slot 1 holds the cape, slot 2 the head item.
        ItemStack cape = items.getItem(AccessoryContainer.CAPE);
        ItemStack head = items.getItem(AccessoryContainer.HEAD);
        // The head block service may substitute what is shown for the head item.
        head = HeadBlockService.appearance((ServerPlayer) player, head);

        // A player with no attachment yet compares against EMPTY, so an empty loadout causes no
        // write until something is equipped.
        Appearance previous = player.getAttachedOrElse(APPEARANCE, Appearance.EMPTY);
        // ItemStack.matches compares item, count and components, so a renamed or re-enchanted cape
        // counts as a change and is re-synced.
        if (!ItemStack.matches(previous.cape(), cape) || !ItemStack.matches(previous.head(), head)) {
            // Copies keep the cached appearance independent of the live slot stacks; without them
            // a later edit to the container would change the cached value in place and the next
            // comparison would see no difference.
            player.setAttached(APPEARANCE, new Appearance(cape.copy(), head.copy()));
        }
    }

    /** The cosmetic item worn in each gear slot, as seen (and synced) by clients. */
    public record Appearance(ItemStack cape, ItemStack head) {
        public static final Appearance EMPTY = new Appearance(ItemStack.EMPTY, ItemStack.EMPTY);

        /**
         * OPTIONAL_STREAM_CODEC accepts empty stacks, which an unequipped slot produces.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Appearance> CODEC = StreamCodec.composite(
                ItemStack.OPTIONAL_STREAM_CODEC, Appearance::cape,
                ItemStack.OPTIONAL_STREAM_CODEC, Appearance::head,
                Appearance::new
        );
    }

    /** A player's synced cosmetic appearance, synced to all clients. */
    public static final AttachmentType<Appearance> APPEARANCE =
            AttachmentRegistry.create(
                    SanctuaryMod.id("appearance"),
                    builder -> builder.syncWith(Appearance.CODEC, AttachmentSyncPredicate.all())
            );

    /** Empty marker payload the server sends during configuration. */
    public record Capability() implements CustomPacketPayload {
        /**
         * Changing this id changes the payload type, so clients expecting the old id will not
         * recognise it.
         */
        public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("accessories_v1"));
        public static final StreamCodec<FriendlyByteBuf, Capability> CODEC = StreamCodec.unit(new Capability());

        @Override
        public Type<Capability> type() {
            return TYPE;
        }
    }

}
