/*
 * Plays each living entity's head-cosmetic jukebox song as a sound that follows that entity. At
 * the end of every client tick it gathers the living entities being rendered and stops and forgets
 * the sound of any entity no longer among them. Then, for each entity, it compares the song taken
 * from its head appearance with the song recorded in PLAYING, stopping the old sound and starting
 * a new one when they differ. PLAYING is read and written only inside that tick callback.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticService;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.StreamSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.JukeboxSong;

public final class HeadBlockSoundClient {
    /**
     * Keeps the song so it can be compared on later ticks, and the sound instance so it can be
     * stopped.
     */
    private record Playing(JukeboxSong song, EntityBoundSoundInstance sound) {}

    /**
     * Keys are compared by object identity, so a new entity object is always a new key even if it
     * stands for the same player.
     */
    private static final Map<LivingEntity, Playing> PLAYING = new IdentityHashMap<>();

    private HeadBlockSoundClient() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // With no level the list is empty, so the removeIf below stops and drops every playing
            // sound.
            List<LivingEntity> entities = minecraft.level == null ? List.of() : StreamSupport.stream(minecraft.level.entitiesForRendering().spliterator(), false)
                    .filter(entity -> entity instanceof LivingEntity).map(entity -> (LivingEntity) entity).toList();
            PLAYING.entrySet().removeIf(entry -> {
                if (!entities.contains(entry.getKey())) {
                    minecraft.getSoundManager().stop(entry.getValue().sound);
                    return true;
                }
                return false;
            });
            for (LivingEntity player : entities) {
                JukeboxSong song = JukeboxSong.fromStack(HeadCosmeticService.appearance(player))
                        .map(Holder::value)
                        .orElse(null);
                Playing old = PLAYING.get(player);
                // Skips the entity when the same song is already playing, or when nothing is
                // playing and no song is wanted; && binds tighter than ||.
                if (old != null && Objects.equals(old.song, song) || old == null && song == null) {
                    continue;
                }
                if (old != null) {
                    minecraft.getSoundManager().stop(old.sound);
                    PLAYING.remove(player);
                }
                if (song != null) {
                    // The sound is played at volume 4 and pitch 1 in the records category. Its
                    // seed is the low 64 bits of the entity's UUID, so it stays the same for a
                    // given entity.
                    EntityBoundSoundInstance sound = new EntityBoundSoundInstance(song.soundEvent().value(), SoundSource.RECORDS, 4.0F, 1.0F,
                            player, player.getUUID().getLeastSignificantBits());
                    minecraft.getSoundManager().play(sound);
                    PLAYING.put(player, new Playing(song, sound));
                }
            }
        });
    }
}
