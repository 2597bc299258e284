/*
 * Loot function that replaces the rolled item with a single filled map centred on an aerial
 * treasure site's chest, marked with a red X and renamed. Sites come from
 * AtlasMarkers.treasureSites for the loot context's level. A fixed target index from the codec
 * picks a site directly. The default of -1 picks the site that follows the one whose chest is
 * nearest the loot origin. When the level has no sites, the loot becomes an empty stack.
 */
package fr.ixrerix.sanctuary.atlas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.worldgen.aerial.AerialGeometry24;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;

public final class AerialTreasureMapFunction extends LootItemConditionalFunction {
    /**
     * The codec limits target to -1..2; -1, also the value when the field is absent, means the
     * site is chosen from the origin.
     */
    public static final MapCodec<AerialTreasureMapFunction> CODEC = RecordCodecBuilder.mapCodec(i ->
            commonFields(i).and(Codec.intRange(-1, 2).optionalFieldOf("target", -1).forGetter(f -> f.target))
                    .apply(i, AerialTreasureMapFunction::new));

    private final int target;

    public AerialTreasureMapFunction(Optional<Holder<LootItemCondition>> condition, int target) {
        super(condition);
        this.target = target;
    }

    @Override public MapCodec<AerialTreasureMapFunction> codec() { return CODEC; }
    @Override public Set<ContextKey<?>> getReferencedContextParams() { return Set.of(LootContextParams.ORIGIN); }

    @Override
    protected ItemStack run(ItemStack stack, LootContext context) {
        List<AerialPlan24.Site> sites = AtlasMarkers.treasureSites(context.getLevel());
        if (sites.isEmpty()) return ItemStack.EMPTY;
        int index = target;
        if (index < 0) {
            // Without an explicit target, point to the site after the one nearest to the loot origin.
            Vec3 origin = context.getOptional(LootContextParams.ORIGIN);
            int nearest = 0;
            double distance = Double.MAX_VALUE;
            if (origin != null) {
                for (int n = 0; n < sites.size(); n++) {
                    // Squared distances give the same ordering as true distances. Without an
                    // origin, nearest stays 0, so the chosen index is 1 modulo the site count.
                    double d = AerialGeometry24.chest(sites.get(n)).distToCenterSqr(origin);
                    if (d < distance) { distance = d; nearest = n; }
                }
            }
            // Example: with three sites and the nearest at index 2, index becomes (2+1)%3 = 0 and
            // wraps to the first site; with one site the result is always 0.
            index = (nearest + 1) % sites.size();
        }
        // floorMod keeps an explicit target inside the list, e.g. target 2 with two sites selects
        // site 0.
        BlockPos position = AerialGeometry24.chest(sites.get(Math.floorMod(index, sites.size())));
        ItemStack map = stack.copyWithCount(1);
        // Creates fresh map data at scale 1 with position tracking and unlimited tracking enabled.
        MapItem.applyNewSavedData(context.getLevel(), map, position.getX(), position.getZ(), (byte) 1, true, true);
        MapItemSavedData.addTargetDecoration(map, position, "sanctuary_treasure", MapDecorationTypes.RED_X);
        map.set(DataComponents.ITEM_NAME, AtlasMarkers.label("treasure_chart"));
        return map;
    }
}
