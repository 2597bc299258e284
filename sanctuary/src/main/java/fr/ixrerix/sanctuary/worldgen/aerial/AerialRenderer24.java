/*
 * Renders aerial sites into block writers and dumps them as JSON diagnostics. render clips writes
 * to a box and builds the site by kind through a Builder. The Builder maps plan coordinates to
 * world positions and rotates states by the site's facing. render then places the loot chest, and
 * merchant sites go through a connected-block buffer that is flushed last. blocks collects one
 * full render into a position map, and writeDiagnostic serializes that map for each site together
 * with its metadata.
 */
package fr.ixrerix.sanctuary.worldgen.aerial;

import com.google.gson.GsonBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;
import fr.ixrerix.sanctuary.worldgen.detail.ConnectedBlocks20;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

public final class AerialRenderer24 {
	private AerialRenderer24() {}

	/**
	 * For each site, renders the whole site through blocks, drops air, and records every block as
	 * [dx, dy, dz, registry id, state string] relative to the site minimum; merchant sites also
	 * carry the restored ship template's figures.
	 */
	public static void writeDiagnostic(Path path, List<AerialPlan24.Site> sites) throws IOException {
		ArrayList<Map<String, Object>> result = new ArrayList<>();
		for (AerialPlan24.Site site : sites) {
			Map<BlockPos, BlockState> blocks = blocks(site);
			List<List<Object>> list = blocks.entrySet().stream().filter(e -> !e.getValue().isAir()).map(e -> {
				BlockPos p = e.getKey();
				BlockState state = e.getValue();
				return List.<Object>of(p.getX() - site.minX(), p.getY() - site.minY(), p.getZ() - site.minZ(), BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), state.toString());
			}).toList();
			result.add(Map.of("id", site.id(), "kind", site.kind().name(), "min", List.of(site.minX(), site.minY(), site.minZ()), "size", List.of(site.worldWidth(), site.height(), site.worldDepth()), "seed", site.seed(), "facing", site.facing(), "blocks", list, "native_template", site.merchant() ? Map.of("id", "minecraft:shipwreck/rightsideup_full", "palette", 0, "native_blocks", NativeMerchantShip27.restored().nativeBlocks(), "preserved_blocks", NativeMerchantShip27.restored().preservedBlocks(), "added_blocks", NativeMerchantShip27.restored().addedBlocks(), "replaced_blocks", NativeMerchantShip27.restored().replacedBlocks(), "drained_blocks", NativeMerchantShip27.restored().drainedBlocks(), "restoration", "Native hull and stern cabin; repaired side planks/windows, mast and sail; merchant bed/workstation/light added afterwards") : Map.of()));
		}
		// Parent directories are created only when the path has one; the JSON array is written
		// with a trailing newline, replacing any existing file.
		if (path.toAbsolutePath().getParent() != null)Files.createDirectories(path.toAbsolutePath().getParent());
		Files.writeString(path, new GsonBuilder().create().toJson(result) + "\n");
	}

	/**
	 * Keys are absolute positions (site minimum plus writer offsets), and a later write replaces
	 * an earlier one, so the chest placed last by render wins. Chests become plain default chest
	 * states, losing table and seed, and the returned immutable copy has unspecified iteration
	 * order.
	 */
	public static Map<BlockPos, BlockState> blocks(AerialPlan24.Site site) {
		LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		render(site, new LostCityRenderer.BlockWriter() {
			@Override public void set(int x, int y, int z, BlockState state) { blocks.put(new BlockPos(site.minX() + x, site.minY() + y, site.minZ() + z), state); }
			@Override public void chest(int x, int y, int z, ResourceKey<LootTable> loot, long seed) { set(x, y, z, Blocks.CHEST.defaultBlockState()); }
		});
		return Map.copyOf(blocks);
	}

	/**
	 * NATURAL_ISLET shares the mineral_islet table; other kinds use their lowercase enum name,
	 * e.g. MERCHANT_TOOLS gives chests/aerial24/merchant_tools.
	 */
	public static ResourceKey<LootTable> loot(AerialPlan24.Site s) {
		return ResourceKey.create(Registries.LOOT_TABLE, SanctuaryMod.id("chests/aerial24/" + (s.kind() == AerialPlan24.Kind.NATURAL_ISLET ? "mineral_islet" : s.kind().name().toLowerCase(Locale.ROOT))));
	}

	public static void render(AerialPlan24.Site s, LostCityRenderer.BlockWriter out) { render(s, out, s.bounds()); }
	/**
	 * The wrapper tests writer offsets against clip in world coordinates, then forwards them
	 * unchanged to out.
	 */
	public static void render(AerialPlan24.Site s, LostCityRenderer.BlockWriter out, BoundingBox clip) {
		LostCityRenderer.BlockWriter clipped = new LostCityRenderer.BlockWriter() {
			@Override public void set(int x, int y, int z, BlockState state) {
				if (clip.isInside(s.minX() + x, s.minY() + y, s.minZ() + z)) out.set(x, y, z, state);
			}

			@Override public void chest(int x, int y, int z, ResourceKey<LootTable> table, long seed) {
				if (clip.isInside(s.minX() + x, s.minY() + y, s.minZ() + z)) out.chest(x, y, z, table, seed);
			}
		};
		// For merchant sites the Builder writes into a buffer wrapping the clipped writer and is
		// given the whole site bounds, so the buffer receives the complete ship and the caller's
		// clip applies only where the buffer hands blocks on; other sites are clipped inside the
		// Builder.
		ConnectedBlocks20.Buffer connected = !s.merchant() ? null : ConnectedBlocks20.buffer(clipped);
		LostCityRenderer.BlockWriter destination = connected == null ? clipped : connected;
		Builder b = new Builder(s, destination, connected == null ? clip : s.bounds());
		// Only the two merchant kinds and MINERAL_ISLET draw a structure; any other kind,
		// NATURAL_ISLET included, gets just the chest.
		switch (s.kind()) {
			case MERCHANT_PROVISIONS, MERCHANT_TOOLS -> b.ship();
			case MINERAL_ISLET -> b.islet();
			default -> {}
		}
		// The chest position is already in world coordinates, so it skips the Builder's rotation;
		// it is written after the structure, with the site seed mixed with a fixed constant.
		BlockPos chest = AerialGeometry24.chest(s);
		destination.chest(chest.getX() - s.minX(), chest.getY() - s.minY(), chest.getZ() - s.minZ(), loot(s), s.seed() ^ 0x24c4e57L);
		// Flushing last means the buffer has seen every block and the chest before passing them
		// on.
		if (connected != null)connected.flush();
	}

	/**
	 * Draws in plan coordinates bounded by width, height and depth, converting each write through
	 * the site's worldX/worldZ mapping into world offsets from the site minimum.
	 */
	private static final class Builder {
		final AerialPlan24.Site s;
		final LostCityRenderer.BlockWriter out;
		final BoundingBox clip;
		final Rotation rotation;

		Builder(AerialPlan24.Site s, LostCityRenderer.BlockWriter out, BoundingBox clip) {
			this.s = s;
			this.out = out;
			this.clip = clip;
			// Facing 1, 2 and 3 turn states 90° clockwise, 180° and 90° counterclockwise; any
			// other value leaves them unrotated.
			this.rotation = switch (s.facing()) {
				case 1 -> Rotation.CLOCKWISE_90;
				case 2 -> Rotation.CLOCKWISE_180;
				case 3 -> Rotation.COUNTERCLOCKWISE_90;
				default -> Rotation.NONE;
			};
		}
		void set(int x, int y, int z, Block block) { set(x, y, z, block.defaultBlockState()); }
		void set(int x, int y, int z, BlockState state) {
			// Writes outside the plan size are silently dropped, so shapes may overhang the edges.
			if (x < 0 || y < 0 || z < 0 || x >= s.width() || y >= s.height() || z >= s.depth()) return;
			int wx = s.worldX(x, z), wz = s.worldZ(x, z);
			// Rotating the state keeps stairs, doors and beds oriented consistently with the
			// turned layout.
			if (clip.isInside(wx, s.minY() + y, wz)) out.set(wx - s.minX(), y, wz - s.minZ(), state.rotate(rotation));
		}
		/**
		 * All bounds are inclusive; callers also pass AIR to carve.
		 */
		void box(int x0, int y0, int z0, int x1, int y1, int z1, Block block) { for (int x=x0; x<=x1; x++) for (int z=z0; z<=z1; z++) for (int y=y0; y<=y1; y++) set(x,y,z,block); }
		void slab(int x, int y, int z) { set(x,y,z, Blocks.OAK_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.BOTTOM)); }
		void stair(int x, int y, int z, Direction direction, Half half) { set(x,y,z, Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, direction).setValue(BlockStateProperties.HALF, half)); }
		void lantern(int x, int y, int z) { set(x,y,z, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true)); }
		void door(int x, int y, int z, Direction direction) {
			BlockState state = Blocks.OAK_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, direction);
			set(x,y,z, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
			set(x,y+1,z, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
		}
		/**
		 * Foot at z and head at z+1, facing south in plan coordinates before rotation.
		 */
		void bed(int x, int y, int z) {
			BlockState state = Blocks.BED.white().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
			set(x,y,z, state.setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
			set(x,y,z+1, state.setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
		}

		void ship() {
			// Hull blocks are shifted one step along plan x; the fixtures written afterwards
			// replace hull blocks at their cells.
			for (Map.Entry<BlockPos, BlockState> entry : NativeMerchantShip27.restored().blocks().entrySet()) {
				BlockPos at = entry.getKey();
				set(at.getX() + 1, at.getY(), at.getZ(), entry.getValue());
			}
			set(3,4,23, s.kind() == AerialPlan24.Kind.MERCHANT_PROVISIONS ? Blocks.COMPOSTER : Blocks.SMITHING_TABLE); bed(3,4,21); set(7,4,21, Blocks.CRAFTING_TABLE); lantern(5,6,22);
		}

		void islet() {
			for (int x=0; x<s.width(); x++) for (int z=0; z<s.depth(); z++) {
				// This reduces to skipping columns whose world x or z lies outside the clip, so a
				// column inside it horizontally is drawn even when the clip starts above minY.
				if (!clip.isInside(s.worldX(x,z), s.minY(), s.worldZ(x,z)) && (s.worldX(x,z) < clip.minX() || s.worldX(x,z) > clip.maxX() || s.worldZ(x,z) < clip.minZ() || s.worldZ(x,z) > clip.maxZ())) continue;
				int top = AerialGeometry24.terrainTop(s,x,z);
				// Each mineral-body cell from 0 to the terrain top gets a block chosen by ore.
				for (int y=0; y<=top; y++) if (AerialGeometry24.mineralBody(s,x,y,z)) set(x,y,z,ore(x,y,z,top));
				if (AerialGeometry24.naturalSurface(s,x,z)) {
					set(x,top,z,Blocks.GRASS_BLOCK);
					// Soil is 2 or 3 layers and stops at terrainBottom, e.g. top 10, bottom 8,
					// soil 3 puts dirt only at y 9; grass is placed without the mineral-body
					// check.
					int soil = 2 + Math.floorMod(AerialGeometry24.mix(s.seed() ^ x*19_349_663L ^ z*83_492_791L),2);
					for (int layer=1; layer<=soil && top-layer>AerialGeometry24.terrainBottom(s,x,z); layer++) if (AerialGeometry24.mineralBody(s,x,top-layer,z)) set(x,top-layer,z,Blocks.DIRT);
					if (!AerialGeometry24.arrivalColumn(s,x,z)) {
						long foliage = AerialGeometry24.mix(s.seed() ^ x*374_761_393L ^ z*668_265_263L);
						// Rolls 0–7 give one of four flowers picked by higher hash bits, 8–43
						// short grass, 44–99 nothing.
						int roll = Math.floorMod(foliage,100);
						if (roll < 8) set(x,top+1,z, switch (Math.floorMod(foliage >>> 16,4)) {
							case 0 -> Blocks.DANDELION;
							case 1 -> Blocks.POPPY;
							case 2 -> Blocks.OXEYE_DAISY;
							default -> Blocks.CORNFLOWER;
						});
						else if (roll < 44) set(x,top+1,z,Blocks.SHORT_GRASS);
					}
				}
			}
			if (s.waterfall()) {
				int cx = s.width()/2;
				int floor = AerialGeometry24.rockHeight(s) - 4;
				// Per z from 0 to 4: stone floor, stone walls one block up on each side, then the
				// centre carved to air for three blocks; the carve touches only the centre column,
				// so the walls survive. The channel is then capped with stone at z 4 and gets
				// water at z 3.
				for (int z=0; z<=4; z++) { set(cx,floor,z,Blocks.STONE); set(cx-1,floor+1,z,Blocks.STONE); set(cx+1,floor+1,z,Blocks.STONE); box(cx,floor+1,z,cx,floor+3,z,Blocks.AIR); }
				set(cx,floor+1,4,Blocks.STONE); set(cx,floor+1,3,Blocks.WATER);
			}
			// A 3×4×3 stone block centred on plan column (width/2+4, depth/2+2), from one below to
			// two above the chest height; width 20, depth 16 gives x 13–15, z 9–11. Trees are
			// drawn later and overwrite it where they overlap.
			BlockPos c = AerialGeometry24.chest(s); int x=s.width()/2+4,z=s.depth()/2+2,y=c.getY()-s.minY();
			box(x-1,y-1,z-1,x+1,y+2,z+1,Blocks.STONE);
			for (AerialGeometry24.Tree tree : AerialGeometry24.trees(s)) tree(tree);
		}

		void tree(AerialGeometry24.Tree tree) {
			Block leaves = tree.birch() ? Blocks.BIRCH_LEAVES : Blocks.OAK_LEAVES;
			int lastLog = tree.groundY() + tree.trunkHeight();
			for (int y=lastLog-2; y<=lastLog+1; y++) {
				// The two layers below the top log use radius 2 limited to Manhattan distance 3
				// (5×5 minus corners); the top log layer and the one above use a radius-1 plus
				// shape.
				int radius = y < lastLog ? 2 : 1;
				for (int dx=-radius; dx<=radius; dx++) for (int dz=-radius; dz<=radius; dz++) if (Math.abs(dx)+Math.abs(dz) <= (radius == 2 ? 3 : 1)) {
					// Distance is Manhattan steps plus height above the top log, at least 1:
					// offset (2,1) below the top gives 3, the centre above the trunk gives 1.
					// Centre leaves up to lastLog are replaced by the trunk drawn next.
					int distance = Math.max(1, Math.abs(dx) + Math.abs(dz) + Math.max(0, y-lastLog));
					set(tree.x()+dx,y,tree.z()+dz,leaves.defaultBlockState().setValue(BlockStateProperties.DISTANCE,distance).setValue(BlockStateProperties.PERSISTENT,false));
				}
			}
			box(tree.x(),tree.groundY()+1,tree.z(),tree.x(),lastLog,tree.z(),tree.birch() ? Blocks.BIRCH_LOG : Blocks.OAK_LOG);
		}

		Block ore(int x,int y,int z,int top) {
			// 0 at the terrain top, 1 at y 0.
			double depth = (double)(top-y)/Math.max(1,top);
			// Columns in groups of four along x and z and layers in groups of three share one
			// roll, so ore comes in clusters.
			long cell = AerialGeometry24.mix(s.seed() ^ ((long)(x/4) << 42) ^ ((long)(z/4) << 21) ^ (y/3));
			int roll = Math.floorMod(cell,100);
			// Rolls under 37 pick ore from three depth bands; e.g. top 20, y 5 gives depth 0.75,
			// and roll 30 gives deepslate diamond ore. Depth exactly 0.60 takes the deep ore list
			// but the shallow filler.
			if (roll < 37) return depth < 0.27 ? (roll < 15 ? Blocks.COAL_ORE : roll < 27 ? Blocks.COPPER_ORE : Blocks.IRON_ORE) : depth < 0.60 ? (roll < 13 ? Blocks.IRON_ORE : roll < 21 ? Blocks.GOLD_ORE : roll < 29 ? Blocks.LAPIS_ORE : Blocks.COAL_ORE) : (roll < 10 ? Blocks.DEEPSLATE_IRON_ORE : roll < 19 ? Blocks.DEEPSLATE_REDSTONE_ORE : roll < 27 ? Blocks.DEEPSLATE_GOLD_ORE : roll < 34 ? Blocks.DEEPSLATE_DIAMOND_ORE : Blocks.DEEPSLATE_EMERALD_ORE);
			// For rolls 37–99: deep filler is tuff up to 58 and deepslate above; otherwise
			// andesite to 52, cobblestone 53–58 and stone from 59.
			if (depth > 0.60) return roll < 59 ? Blocks.TUFF : Blocks.DEEPSLATE;
			return roll < 53 ? Blocks.ANDESITE : roll < 59 ? Blocks.COBBLESTONE : Blocks.STONE;
		}
	}
}
