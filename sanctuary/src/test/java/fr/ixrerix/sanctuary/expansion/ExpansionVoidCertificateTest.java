/*
 * Builds by hand a saved chunk compound of the kind the game writes for a finished chunk at (3,
 * -2). Every section is air with the_void as its only biome, and the chunk has no block entities,
 * ticks or structures and zeroed heightmaps. The test checks that ExpansionVoidCertificate.certify
 * accepts it. It also checks that the certificate's terrain value equals digest applied to a text
 * of a version prefix, the data version, the chunk coordinates, the height 384, and the single
 * block and biome names.
 */
package fr.ixrerix.sanctuary.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** Void reuse: a saved FULL chunk of the void, in the game's chunk format, is certified as pristine. */
class ExpansionVoidCertificateTest {
    /**
     * Written as the chunk's DataVersion and also passed to certify as the expected one, so the
     * two agree in this test.
     */
    private static final int DATA_VERSION = 4438;

    @Test
    void aSavedAirChunkOfTheVoidIsCertified() throws IOException {
        CompoundTag chunk = new CompoundTag();
        chunk.putInt("DataVersion", DATA_VERSION);
        chunk.putInt("xPos", 3);
        chunk.putInt("yPos", 0);
        chunk.putInt("zPos", -2);
        chunk.putString("Status", "minecraft:full");
        chunk.putLong("LastUpdate", 120L);
        chunk.putLong("InhabitedTime", 0L);
        chunk.putBoolean("isLightOn", true);
        for (String name : new String[] {"block_entities", "block_ticks", "fluid_ticks"}) chunk.put(name, new ListTag());
        CompoundTag structures = new CompoundTag();
        structures.put("starts", new CompoundTag());
        structures.put("References", new CompoundTag());
        chunk.put("structures", structures);
        CompoundTag heightmaps = new CompoundTag();
        for (String name : new String[] {"WORLD_SURFACE", "OCEAN_FLOOR", "MOTION_BLOCKING", "MOTION_BLOCKING_NO_LEAVES"})
            heightmaps.putLongArray(name, new long[37]);
        chunk.put("Heightmaps", heightmaps);
        ListTag postProcessing = new ListTag();
        // One empty post-processing list per section, 24 in all.
        for (int i = 0; i < 24; i++) postProcessing.add(new ListTag());
        chunk.put("PostProcessing", postProcessing);
        ListTag sections = new ListTag();
        // 24 sections of 16 blocks give the 384 height in the expected digest text; Y runs from 0
        // up because yPos is 0.
        for (int y = 0; y < 24; y++) {
            CompoundTag section = new CompoundTag();
            section.put("Y", ByteTag.valueOf((byte) y));
            // The game writes a block state as {Name: "minecraft:air"} (plus Properties when it has any).
            CompoundTag air = new CompoundTag();
            air.putString("Name", "minecraft:air");
            CompoundTag blocks = new CompoundTag();
            // In the chunk format, a palette with one entry and no data array means every block of
            // the section is that entry.
            blocks.put("palette", new ListTag(List.<Tag>of(air)));
            section.put("block_states", blocks);
            CompoundTag biomes = new CompoundTag();
            biomes.put("palette", new ListTag(List.<Tag>of(StringTag.valueOf("minecraft:the_void"))));
            section.put("biomes", biomes);
            sections.add(section);
        }
        chunk.put("sections", sections);

        ExpansionVoidCertificate certificate = ExpansionVoidCertificate.certify(new ChunkPos(3, -2), chunk,
                Optional.empty(), Optional.empty(), DATA_VERSION);
        // The expected text joins the prefix, data version, chunk x and z, total height and the
        // sole block and biome names with bars, so moving or resizing the test chunk changes the
        // expected value.
        assertEquals(ExpansionVoidCertificate.digest("sanctuary-void-v1|" + DATA_VERSION + "|3|-2|384|air|the_void"),
                certificate.terrain());
    }
}
