// Stand-in for Minecraft's Musics: only what Sanctuary calls.
package net.minecraft.sounds;

public class Musics {
    public static final Music GAME = new Music();
}
