/*
 * Turns one planned ruins room into blocks and into named points of interest. render builds a
 * Builder over the room's local coordinates and runs a fixed order: the stone shell, then the
 * furnishing for the room's kind, lanterns for every kind but ACCESS, door gaps cut through the
 * walls, and last the room's support columns. targets yields matching named positions. decorTarget
 * mirrors them exactly as Builder.decor does, so a target stays beside the block it names when a
 * room with an odd seed is flipped.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

import fr.ixrerix.sanctuary.worldgen.city.LostCityPalette;
import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

public final class RuinsRenderer17 {
	public record Target(String name,int x,int y,int z){}
	private static final Direction[] DIRECTIONS={Direction.NORTH,Direction.EAST,Direction.SOUTH,Direction.WEST};
	private RuinsRenderer17(){}

	/**
	 * Coordinates are room-local. ACCESS rooms get one point near the hatch and one at the foot of
	 * the shaft; other kinds get the centre at floor level plus spots for their kind. Each opening
	 * adds a point on its wall, with bits 0 to 3 meaning north, east, south and west, so in a room
	 * 9 wide and 7 deep bit 1 gives (8,2,3).
	 */
	public static List<Target> targets(RuinsPlan17.Room room){
		var out=new ArrayList<Target>();
		if(room.kind()==RuinsPlan17.Kind.ACCESS){
			out.add(new Target("surface_hatch_approach",room.width()/2,room.height()-2,room.depth()/2));
			out.add(new Target("shaft_bottom",room.width()/2,2,room.depth()/2));
		}else{
			out.add(new Target("central_crossing",room.width()/2,2,room.depth()/2));
			switch(room.kind()){
				case WORKSHOP->{
					out.add(decorTarget(room,"workbench",2,2,2));
					out.add(decorTarget(room,"unfinished_work_platform",room.width()-3,4,room.depth()-3));
				}
				case STORE->out.add(decorTarget(room,"supply_chest",room.width()-3,2,room.depth()-2));
				case ARCHIVE->out.add(decorTarget(room,"reading_desk",2,2,2));
				case PUMP_HALL,CONTROL_ROOM->out.add(decorTarget(room,"controls",2,2,2));
				default->{}
			}
		}
		for(int direction=0;direction<4;direction++)if((room.openings()&(1<<direction))!=0){
			int x=direction==1?room.width()-1:direction==3?0:room.width()/2;
			int z=direction==2?room.depth()-1:direction==0?0:room.depth()/2;
			out.add(new Target("opening_"+DIRECTIONS[direction].getName(),x,2,z));
		}
		return java.util.List.copyOf(out);
	}

	public static void render(RuinsPlan17.Room room,LostCityRenderer.BlockWriter output){
		var b=new Builder(room,output);
		b.shell();
		switch(room.kind()){
			case WORKSHOP->b.workshop();
			case STORE->b.store();
			case ARCHIVE->b.archive();
			case PUMP_HALL->b.pumps();
			case CONTROL_ROOM->b.controls();
			case ACCESS->b.access();
			case CORRIDOR->b.corridor();
			case MINE_GALLERY->b.mine();
			case TILED_HALL->b.tiledHall();
			case SERVICE_HALL->b.service();
			default->{}
		}
		if(room.kind()!=RuinsPlan17.Kind.ACCESS)b.lights();
		// Openings are cut after the furnishing, so a 3-wide doorway stays clear even where the
		// furnishing put a block on that wall.
		b.openings();
		// Supports carry world coordinates and are shifted by the room's minimum corner. Each
		// column is smooth stone at its lowest block and stone brick above, and it is written last
		// so it overwrites the shell.
		for(var support:room.supports()){
			for(int y=support.minY();y<=support.maxY();y++)output.set(support.x()-room.minX(),y-room.minY(),support.z()-room.minZ(),y==support.minY()?Blocks.SMOOTH_STONE.defaultBlockState():Blocks.STONE_BRICKS.defaultBlockState());
		}
	}

	// Rooms with an odd seed get their decoration mirrored.
	private static boolean turn(RuinsPlan17.Room room){
		return (room.seed()&1)!=0;
	}

	private static Target decorTarget(RuinsPlan17.Room room,String name,int x,int y,int z){
		// Flips both axes the same way Builder.decor does: in a room 9 wide, x=2 becomes 6.
		return new Target(name,turn(room)?room.width()-1-x:x,y,turn(room)?room.depth()-1-z:z);
	}

	/**
	 * Holds the room size and mirror flag for one render. set writes positions as given, while
	 * decor and loot flip x and z for mirrored rooms, so the walls and floor stay fixed and only
	 * the furniture flips.
	 */
	private static final class Builder{
		final RuinsPlan17.Room room;
		final LostCityRenderer.BlockWriter out;
		final int w,h,d,cx,cz;
		final boolean reverse;

		Builder(RuinsPlan17.Room room,LostCityRenderer.BlockWriter output){
			this.room=room;
			out=output;
			w=room.width();
			h=room.height();
			d=room.depth();
			cx=w/2;
			cz=d/2;
			reverse=turn(room);
		}

		void set(int x,int y,int z,BlockState state){
			out.set(x,y,z,state);
		}

		void set(int x,int y,int z,Block block){
			set(x,y,z,block.defaultBlockState());
		}

		void decor(int x,int y,int z,BlockState state){
			// Rotating by 180 degrees keeps a flipped block facing the same way relative to the
			// room. For example, a furnace at (2,1) facing south into the room ends up at
			// (w-3,d-2) facing north, still into the room.
			out.set(reverse?w-1-x:x,y,reverse?d-1-z:z,reverse?state.rotate(Rotation.CLOCKWISE_180):state);
		}

		void decor(int x,int y,int z,Block block){
			decor(x,y,z,block.defaultBlockState());
		}

		/**
		 * True inside the 3-wide cross aisles along both centre lines, the same width as the
		 * doorways cut by openings. store uses it to keep its shelves out of the aisles.
		 */
		boolean crossing(int x,int z){
			return Math.abs(x-cx)<=1||Math.abs(z-cz)<=1;
		}

		void shell(){
			// Layers: y=0 is solid stone, y=1 is the floor for the room's kind, and the perimeter
			// walls and the y=h-1 ceiling are seeded masonry, with air inside.
			for(int y=0;y<h;y++)for(int z=0;z<d;z++)for(int x=0;x<w;x++){
				boolean wall=x==0||x==w-1||z==0||z==d-1;
				BlockState state=y==0?Blocks.STONE.defaultBlockState():y==1?floor(x,z):wall||y==h-1?LostCityPalette.masonry(room.seed(),x,y,z):Blocks.AIR.defaultBlockState();
				set(x,y,z,state);
			}
			// Overwrites the wall ring one block below the ceiling with a smooth stone band.
			for(int x=0;x<w;x++)for(int z=0;z<d;z++)if(x==0||x==w-1||z==0||z==d-1)set(x,h-2,z,Blocks.SMOOTH_STONE);
		}

		BlockState floor(int x,int z){
			return switch(room.kind()){
				case WORKSHOP,STORE->(x==1||x==w-2||z==1||z==d-2?Blocks.DARK_OAK_PLANKS:Blocks.SMOOTH_STONE).defaultBlockState();
				// A checker of 2 by 2 tiles: x=2, z=0 gives 1+0, which is odd, so the tile is
				// andesite.
				case ARCHIVE,TILED_HALL->((x/2+z/2)%2==0?Blocks.CALCITE:Blocks.POLISHED_ANDESITE).defaultBlockState();
				case PUMP_HALL,CONTROL_ROOM,SERVICE_HALL->(x==cx||z==cz?Blocks.POLISHED_ANDESITE:Blocks.SMOOTH_STONE).defaultBlockState();
				// Planks run under the centre rail that mine lays; andesite speckles appear where
				// x+z is a multiple of 5.
				case MINE_GALLERY->(x==cx?Blocks.DARK_OAK_PLANKS:((x+z)%5==0?Blocks.ANDESITE:Blocks.STONE)).defaultBlockState();
				default->LostCityPalette.pavement(room.seed(),x,z);
			};
		}

		void access(){
			// The ladder goes on the wall opposite the lowest set opening bit; with no openings
			// the exit is taken as north. Example: an east exit (1) gives the west wall (3), so
			// the ladder sits at (1,cz) facing east.
			int exit=Integer.numberOfTrailingZeros(room.openings()==0?1:room.openings());
			int wall=(exit+2)&3;
			int x=wall==1?w-2:wall==3?1:cx,z=wall==2?d-2:wall==0?1:cz;
			Direction facing=DIRECTIONS[wall].getOpposite();
			// If that wall also has a door, the ladder moves to (1,2) facing south, with a stone
			// brick column at (1,1) for it to hang on.
			if((room.openings()&(1<<wall))!=0){x=1;z=2;facing=Direction.SOUTH;for(int y=2;y<=h-3;y++)set(1,y,1,Blocks.STONE_BRICKS);}
			BlockState ladder=Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,facing);
			for(int y=2;y<=h-3;y++)set(x,y,z,ladder);
			// The whole h-3 layer becomes a smooth stone lid whose only hole is the ladder. The
			// two layers above are emptied, replacing the ceiling and band, and the trapdoor then
			// caps the shaft.
			for(int zz=0;zz<d;zz++)for(int xx=0;xx<w;xx++){
				set(xx,h-3,zz,xx==x&&zz==z?ladder:Blocks.SMOOTH_STONE.defaultBlockState());
				set(xx,h-2,zz,Blocks.AIR);
				set(xx,h-1,zz,Blocks.AIR);
			}
			set(x,h-2,z,Blocks.DARK_OAK_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,facing));
		}

		void corridor(){
			boolean alongX=w>d;
			int length=alongX?w:d;
			// Pilasters stand every 4 blocks on both long walls, starting at n=2. With length 11,
			// n takes 2 and 6, because 10 is not below length-1.
			for(int n=2;n<length-1;n+=4){
				if(alongX){
					for(int y=2;y<=h-1;y++){
						set(n,y,0,Blocks.POLISHED_ANDESITE);
						set(n,y,d-1,Blocks.POLISHED_ANDESITE);
					}
				}else{
					for(int y=2;y<=h-1;y++){
						set(0,y,n,Blocks.POLISHED_ANDESITE);
						set(w-1,y,n,Blocks.POLISHED_ANDESITE);
					}
				}
			}
		}

		void mine(){
			for(int z:new int[]{2,d-3}){
				for(int x:new int[]{2,w-3}){
					for(int y=2;y<=h-2;y++)decor(x,y,z,Blocks.STRIPPED_OAK_LOG);
				}
				for(int x=2;x<=w-3;x++)decor(x,h-2,z,Blocks.STRIPPED_OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS,Direction.Axis.X));
			}
			// The centre rail uses set, not decor, so it stays on the unmirrored plank strip at
			// cx.
			for(int z=1;z<d-1;z++)set(cx,2,z,Blocks.RAIL);
			// Galleries at least 13 wide get a second, mirrored track that ends at a fence.
			if(w>=13){for(int z=3;z<d-2;z++)decor(w-5,2,z,Blocks.RAIL);decor(w-5,2,d-2,Blocks.DARK_OAK_FENCE);}
			decor(1,2,1,Blocks.BARREL);
			decor(w-2,2,d-2,Blocks.ANDESITE);if(LostCityPalette.roll(room.seed(),1,0,0,2)==0)decor(w-2,3,d-2,Blocks.COBBLESTONE);
		}

		void workshop(){
			decor(1,2,1,Blocks.CRAFTING_TABLE);
			decor(2,2,1,Blocks.FURNACE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,Direction.SOUTH));
			decor(1,2,d-3,Blocks.GRINDSTONE.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE,AttachFace.FLOOR).setValue(BlockStateProperties.HORIZONTAL_FACING,Direction.EAST));
			decor(w-2,2,1,Blocks.STONECUTTER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,Direction.WEST));
			decor(1,2,d-2,Blocks.CAULDRON);
			decor(2,2,d-2,Blocks.ANVIL);
			// Builds a raised platform at y=3 over the corner x=w-3..w-2, z=d-3..d-2, held up by
			// logs and reached by the ladder at d-4. targets places unfinished_work_platform on
			// top of it at y=4.
			for(int x=w-3;x<=w-2;x++){
				decor(x,2,d-3,Blocks.STRIPPED_OAK_LOG);
				for(int z=d-3;z<=d-2;z++)decor(x,3,z,Blocks.DARK_OAK_PLANKS);
			}
			for(int y=2;y<=3;y++)decor(w-3,y,d-4,Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,Direction.NORTH));
			decor(w-2,2,d-2,Blocks.BARREL);
		}

		void store(){
			// Shelving along x=1 skips the cross aisle: a barrel at every z, a second barrel on
			// even z, and a slab cap at y=4.
			for(int z=1;z<d-1;z++)if(!crossing(1,z)){
				decor(1,2,z,Blocks.BARREL);
				if((z&1)==0)decor(1,3,z,Blocks.BARREL);
				decor(1,4,z,Blocks.DARK_OAK_SLAB);
			}
			for(int x=cx+2;x<=w-2;x++)decor(x,2,1,Blocks.DARK_OAK_PLANKS);
			decor(w-2,3,1,Blocks.BARREL);
			// The chest sits beside the supply_chest target, and both are mirrored the same way.
			loot(w-2,2,d-2,BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
		}

		void tiledHall(){
			for(int x:new int[]{2,w-3})for(int z:new int[]{2,d-3})for(int y=2;y<h-1;y++)decor(x,y,z,y==2||y==h-2?Blocks.SMOOTH_STONE:Blocks.CALCITE);
			// Rooms at least 13 wide get inner walls at x=3 and x=w-4, broken at the central
			// aisle.
			if(w>=13)for(int x:new int[]{3,w-4})for(int z=1;z<=d-2;z++)if(Math.abs(z-cz)>1)for(int y=2;y<h-1;y++)decor(x,y,z,y==h-2?Blocks.POLISHED_ANDESITE:Blocks.SMOOTH_STONE);
			for(int x=cx-1;x<=cx+1;x++){decor(x,h-2,1,Blocks.POLISHED_ANDESITE);decor(x,h-2,d-2,Blocks.POLISHED_ANDESITE);}
			decor(1,2,1,seat(Direction.WEST));
			decor(w-2,2,1,seat(Direction.EAST));
		}

		void archive(){
			// Bookshelves fill x=w-2 from y=2 to y=4 outside the aisle, with planks on even z in
			// the top row.
			for(int z=1;z<=d-2;z++)if(Math.abs(z-cz)>1)for(int y=2;y<=4;y++)decor(w-2,y,z,y==4&&(z&1)==0?Blocks.DARK_OAK_PLANKS:Blocks.BOOKSHELF);
			decor(1,2,1,Blocks.BOOKSHELF);
			decor(1,2,2,Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,Direction.EAST));
			decor(1,2,d-2,Blocks.CARTOGRAPHY_TABLE);
			decor(2,2,d-3,Blocks.BARREL);
			loot(1,2,d-3,BuiltInLootTables.VILLAGE_CARTOGRAPHER);
		}

		void service(){
			for(int z=1;z<d-1;z++)if(Math.abs(z-cz)>1){decor(1,2,z,Blocks.POLISHED_ANDESITE);decor(1,3,z,Blocks.IRON_BARS);}
			for(int z:new int[]{1,d-2})for(int x=1;x<w-1;x++)decor(x,h-2,z,Blocks.STRIPPED_OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS,Direction.Axis.X));
			decor(w-2,2,1,Blocks.BARREL);
			decor(w-2,2,d-2,Blocks.CRAFTING_TABLE);
			decor(2,2,d-2,seat(Direction.SOUTH));
		}

		void pumps(){
			for(int z:new int[]{1,d-2}){
				decor(1,2,z,Blocks.DISPENSER.defaultBlockState().setValue(BlockStateProperties.FACING,Direction.EAST));
				decor(2,2,z,Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON,3));
				decor(1,3,z,Blocks.POLISHED_ANDESITE);
				decor(1,4,z,Blocks.IRON_BARS);
				decor(w-2,2,z,Blocks.CAULDRON);
			}
			for(int z=1;z<=d-2;z++)decor(1,h-2,z,Blocks.POLISHED_ANDESITE);
			decor(w-2,2,2,Blocks.SMOOTH_STONE);
			decor(w-2,3,2,Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE,AttachFace.FLOOR).setValue(BlockStateProperties.HORIZONTAL_FACING,Direction.WEST));
		}

		void controls(){
			for(int x=1;x<=cx-2;x++){
				decor(x,2,1,Blocks.SMOOTH_STONE);
				decor(x,3,1,Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE,AttachFace.FLOOR).setValue(BlockStateProperties.HORIZONTAL_FACING,Direction.SOUTH));
				decor(x,3,0,Blocks.REDSTONE_LAMP);
			}
			decor(1,2,2,seat(Direction.WEST));decor(w-2,2,1,Blocks.CRAFTING_TABLE);decor(w-2,2,d-2,Blocks.BARREL);
			for(int z=cz+2;z<d-1;z++)decor(0,3,z,Blocks.GLASS);
			decor(1,2,d-2,Blocks.CARTOGRAPHY_TABLE);
		}

		BlockState seat(Direction back){
			return Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,back);
		}

		void lights(){
			// Lanterns use set, so they hang at the same two diagonal corners whether or not the
			// room is mirrored.
			for(int[]p:new int[][]{{1,1},{w-2,d-2}})set(p[0],h-2,p[1],Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING,true));
		}

		void openings(){
			// Each flagged wall gets a gap from cx-1 to cx+1 (or cz-1 to cz+1). The floor at y=1
			// is reset to smooth stone and y=2 to y=4 is emptied.
			for(int direction=0;direction<4;direction++)if((room.openings()&(1<<direction))!=0)
				for(int side=-1;side<=1;side++){
					int x=direction==1?w-1:direction==3?0:cx+side;
					int z=direction==2?d-1:direction==0?0:cz+side;
					set(x,1,z,Blocks.SMOOTH_STONE);
					for(int y=2;y<=4;y++)set(x,y,z,Blocks.AIR);
				}
		}

		void loot(int x,int y,int z,ResourceKey<LootTable> table){
			// Flipped like decor, and the chest is given the room seed mixed with a fixed
			// constant.
			out.chest(reverse?w-1-x:x,y,reverse?d-1-z:z,table,room.seed()^0x17a6c41L);
		}
	}
}
