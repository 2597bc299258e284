// Stand-in for Minecraft's BuiltInRegistries: empty recording registries that the mod fills (the launcher prints them).
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/**
 * The registries are held only in the private list that all and lookup read, unlike Minecraft,
 * where every built-in registry is also an entry of a root registry of registries; only the
 * registries declared here exist.
 */
public final class BuiltInRegistries {
    private static final List<Registry<?>> ALL = new ArrayList<>();

    public static final DefaultedRegistry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = simple(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = simple(Registries.MENU);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = simple(Registries.RECIPE_TYPE);
    public static final Registry<TicketType> TICKET_TYPE = simple(Registries.TICKET_TYPE);
    public static final Registry<Identifier> CUSTOM_STAT = simple(Registries.CUSTOM_STAT);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = simple(Registries.STRUCTURE_PIECE);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = simple(Registries.STRUCTURE_TYPE);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = simple(Registries.BIOME_SOURCE);
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = simple(Registries.CHUNK_GENERATOR);
    @SuppressWarnings("rawtypes")
    public static final Registry<MapCodec<? extends Feature>> FEATURE_TYPE = simple(Registries.FEATURE_TYPE);
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = simple(Registries.DENSITY_FUNCTION_TYPE);
    public static final Registry<MapCodec<? extends LootItemFunction>> LOOT_FUNCTION_TYPE = simple(Registries.LOOT_FUNCTION_TYPE);
    public static final Registry<net.minecraft.world.level.gamerules.GameRule<?>> GAME_RULE = simple(Registries.GAME_RULE);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> simple(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ALL.add(registry);
        return registry;
    }

    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        DefaultedMappedRegistry<T> registry = new DefaultedMappedRegistry<>(defaultKey, key);
        ALL.add(registry);
        return registry;
    }

    /** Every built-in registry, in declaration order (the launcher prints them). */
    public static List<Registry<?>> all() {
        return Collections.unmodifiableList(ALL);
    }

    /** The built-in registry with this key, if there is one. */
    @SuppressWarnings("unchecked")
    public static <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        for (Registry<?> registry : ALL) {
            if (registry.key().equals(key)) {
                return Optional.of((Registry<T>) registry);
            }
        }
        return Optional.empty();
    }
    // The host fills its built-in registries with the vanilla entries before any mod starts (the
    // stand-in registers only the vanilla blocks and items Sanctuary names). Kept last, after every registry field.
    static {
        net.minecraft.world.level.block.Blocks.bootstrap(); // which loads Items once every block is in
    }
}
