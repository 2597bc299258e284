package fr.ixrerix.sanctuary.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.mixin.ProgressionConfigurationAccess;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Character creation while the client configures (name, bio, colour, starter egg, intro), then the first arrival. */
class HelloWorldTest {
    /** A connection in configuration; the accessor is what ProgressionConfigurationAccess adds in the game. */
    static final class Client extends ServerConfigurationPacketListenerImpl implements ProgressionConfigurationAccess {
        final List<ConfigurationTask> tasks = new ArrayList<>();
        final List<ConfigurationTask.Type> completed = new ArrayList<>();
        Component reason;

        Client(String name, boolean modded) {
            gameProfile = new GameProfile(UUID.randomUUID(), name);
            if (modded) PayloadTypeRegistry.clientboundConfiguration().types().forEach(type -> channels.add(type.id()));
        }

        @Override public GameProfile sanctuary$profile() { return gameProfile; }
        @Override public void addTask(ConfigurationTask task) { tasks.add(task); }
        @Override public void completeTask(ConfigurationTask.Type type) { completed.add(type); }
        @Override public void disconnect(Component reason) { this.reason = reason; super.disconnect(reason); }

        ConfigurationTask hello() {
            return tasks.stream().filter(t -> t.type().id().equals("sanctuary:hello_world")).findFirst().orElse(null);
        }

        @SuppressWarnings("unchecked")
        <T extends CustomPacketPayload> void send(MinecraftServer server, T payload) {
            var handler = (ServerConfigurationNetworking.ConfigurationPacketHandler<T>) ServerConfigurationNetworking.receivers().get(payload.type());
            handler.receive(payload, new ServerConfigurationNetworking.Context() {
                @Override public MinecraftServer server() { return server; }
                @Override public ServerConfigurationPacketListenerImpl packetListener() { return Client.this; }
            });
        }

        <T> T last(Class<T> type) {
            return payloads.stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElse(null);
        }
    }

    @Test
    void newPlayerPicksColourBioAndStarterThenSeesTheIntro(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        Client cleo = new Client("Cleo", true);
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(cleo, world);
        cleo.hello().start(packet -> {});
        StarterPayloads.Welcome welcome = cleo.last(StarterPayloads.Welcome.class);
        assertNotNull(welcome, "offer: " + cleo.payloads + " " + cleo.reason);
        assertEquals("Cleo", welcome.identity().name());
        int colour = welcome.identity().colors().getFirst();
        String mob = welcome.choices().getFirst().mob();
        // Creating without the starter, with a bad bio or a bad egg name sends the form back with the reason.
        cleo.send(world, new ProgressionPayloads.Create("hi", colour));
        assertEquals("starter_required", cleo.last(StarterPayloads.Welcome.class).identity().error());
        cleo.send(world, new StarterPayloads.NamedCreate("bad\u0007bio", colour, mob, "Pip"));
        assertEquals("bio_invalid", cleo.last(StarterPayloads.Welcome.class).identity().error());
        cleo.send(world, new StarterPayloads.NamedCreate("hi", colour, mob, "\u00a7cPip"));
        assertEquals("starter_name_invalid", cleo.last(StarterPayloads.Welcome.class).identity().error());
        assertNull(world.session().inhabitants.get(cleo.sanctuary$profile().id()));

        cleo.send(world, new StarterPayloads.NamedCreate("I like boats", colour, mob, "Pip"));
        InhabitantStore.Identity identity = world.session().inhabitants.get(cleo.sanctuary$profile().id());
        assertEquals(new InhabitantStore.Identity("Cleo", colour, "I like boats", identity.createdAt(), false), identity);
        assertEquals(new StarterCompanions.Offer(welcome.choices(), mob, "Pip"), world.session().starters.get(cleo.sanctuary$profile().id()));
        assertEquals(cleo.sanctuary$profile().id(), cleo.last(ProgressionPayloads.Intro.class).uuid());
        assertTrue(cleo.completed.isEmpty());
        cleo.send(world, new ProgressionPayloads.IntroFinished());
        assertEquals(List.of(cleo.hello().type()), cleo.completed);
        assertTrue(world.session().inhabitants.available().stream().noneMatch(c -> c == colour));

        // On arrival the starter egg, named as chosen, lands in the familiar slot, once, and everyone is greeted.
        ServerPlayer player = world.player(cleo.sanctuary$profile(), false);
        world.join(player);
        ItemStack egg = AccessoryAccess.of(player).getItem(0);
        assertEquals(StarterCompanions.egg(mob).getItem(), egg.getItem());
        assertEquals("Pip", egg.getHoverName().getString());
        assertEquals(mob, player.getAttached(StarterCompanions.RECEIPT));
        assertEquals(List.of(player), world.saved);
        assertEquals(List.of("helloworld Cleo"), world.broadcasts.stream().map(Component::getString).toList());
        world.join(player);
        assertEquals(1, world.saved.size());
        assertEquals(1, world.broadcasts.size());
    }

    @Test
    void unmoddedClientIsRefusedAndUnsupportedWorldsDoNotGate(@TempDir Path on, @TempDir Path off) {
        SanctuaryWorld world = new SanctuaryWorld(on, true);
        Client vanilla = new Client("Dan", false);
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(vanilla, world);
        assertEquals("sanctuary.progression.client_required", vanilla.reason.getString());
        assertNull(vanilla.hello());
        // With use_sanctuary off there is no session: nobody is gated.
        SanctuaryWorld plain = new SanctuaryWorld(off, false);
        Client other = new Client("Eve", false);
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(other, plain);
        assertNull(other.reason);
        assertNull(other.hello());
    }
}
