/*
 * Places ruins networks as a structure when chunks on the origin island of a supported generation
 * are generated. findGenerationPoint reads the generator's precomputed ruins plan, keeps the
 * networks whose start chunk is the current chunk, checks their extent, and then hands their rooms
 * to the structure as pieces.
 */
package fr.ixrerix.sanctuary.worldgen.ruins;

import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class RuinsStructure17 extends Structure {
	public static final MapCodec<RuinsStructure17> CODEC=simpleCodec(RuinsStructure17::new);
	public RuinsStructure17(StructureSettings settings){super(settings);}

	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context){
		// Only a SanctuaryChunkGenerator with experimental structures enabled and root generation
		// 17 or 19 to 24 yields ruins.
		if(!(context.chunkGenerator() instanceof SanctuaryChunkGenerator generator&&(generator.rootGeneration()==17||generator.rootGeneration()==19||generator.rootGeneration()==20||generator.rootGeneration()==21||generator.rootGeneration()==22||generator.rootGeneration()==23||generator.rootGeneration()==24)&&generator.experimentalStructures()))return Optional.empty();
		var island=generator.islandForChunk(context.chunkPos().x(),context.chunkPos().z());if(island==null||!island.origin()||island.generation()!=generator.rootGeneration())return Optional.empty();
		var networks=generator.ruinsPlan17().networks().stream().filter(n->n.startChunkX()==context.chunkPos().x()&&n.startChunkZ()==context.chunkPos().z()).toList();
		if(networks.isEmpty())return Optional.empty();
		for(var network:networks)for(var room:network.rooms()){
			var b=RuinsPiece17.bounds(room);
			// Every room bound must lie within 8 chunks of its network's start chunk on both axes;
			// otherwise generation throws.
			if(Math.abs((long)Math.floorDiv(b.minX(),16)-network.startChunkX())>8||Math.abs((long)Math.floorDiv(b.maxX(),16)-network.startChunkX())>8||Math.abs((long)Math.floorDiv(b.minZ(),16)-network.startChunkZ())>8||Math.abs((long)Math.floorDiv(b.maxZ(),16)-network.startChunkZ())>8)throw new IllegalStateException("Forgotten network exceeds native reference range: "+network.id());
		}
		return Optional.of(new GenerationStub(RuinsStructures17.locator(networks.getFirst()),pieces->{
			// Non-access rooms are added first and access rooms after them. Generations 20 to 24
			// use RuinsPiece20, and generations 17 and 19 use RuinsPiece17.
			networks.forEach(n->n.rooms().stream().filter(r->r.kind()!=RuinsPlan17.Kind.ACCESS).forEach(r->pieces.addPiece(generator.rootGeneration()==20||generator.rootGeneration()==21||generator.rootGeneration()==22||generator.rootGeneration()==23||generator.rootGeneration()==24?new RuinsPiece20(r):new RuinsPiece17(r))));
			networks.forEach(n->n.rooms().stream().filter(r->r.kind()==RuinsPlan17.Kind.ACCESS).forEach(r->pieces.addPiece(generator.rootGeneration()==20||generator.rootGeneration()==21||generator.rootGeneration()==22||generator.rootGeneration()==23||generator.rootGeneration()==24?new RuinsPiece20(r):new RuinsPiece17(r))));
		}));
	}

	public StructureType<?> type(){return RuinsStructures17.TYPE;}
}
