package fr.ixrerix.sanctuary.grave;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.companion.LiveWorld;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A grave head's lore keeps the death message, made storable through the component codec. */
class GraveMemoryPersistenceTest {
    @Test
    void aGraveHeadRemembersTheCauseAndThePlace(@TempDir Path dir) {
        LiveWorld world = new LiveWorld(dir);
        LiveWorld.Player player = world.player(ProgressRecord.INITIAL);
        player.setPos(4, 70, -9);
        // The death flow (begin, collect, finish) needs the mixin-extended inventory menu; the head it builds is made here.
        ItemStack head = GraveService.head(player, List.of(new ItemStack(Items.APPLE, 3)));
        assertTrue(GraveService.isGrave(head));
        String cause = head.get(DataComponents.LORE).lines().get(1).getString();
        assertTrue(cause.contains(player.getCombatTracker().getDeathMessage().getString()), cause);
        var marker = head.get(DataComponents.CUSTOM_DATA).copyTag().getCompound(GraveService.MARKER).orElseThrow();
        assertEquals(-9, marker.getIntOr("z", 0));
        assertEquals(player.getName().getString(), marker.getStringOr("name", ""));
    }
}
