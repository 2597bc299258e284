// Stand-in for the host's Options: only what Sanctuary calls.
package net.minecraft.client;

/**
 * save writes nothing here, whereas the game's Options writes its settings to the options file.
 */
public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD, 225, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD, 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD, 43, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD, 59, KeyMapping.Category.MISC);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> showSubtitles = OptionInstance.createBoolean("options.showSubtitles", false);
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
    public OptionInstance<Boolean> showSubtitles() { return showSubtitles; }
    public void save() { }
}
