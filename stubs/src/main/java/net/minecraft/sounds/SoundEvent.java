// Stand-in for Minecraft's SoundEvent: only what Sanctuary calls.
package net.minecraft.sounds;

public class SoundEvent {
    private net.minecraft.resources.Identifier location;

    public static SoundEvent createVariableRangeEvent(net.minecraft.resources.Identifier location) {
        SoundEvent event = new SoundEvent();
        event.location = location;
        return event;
    }
}
