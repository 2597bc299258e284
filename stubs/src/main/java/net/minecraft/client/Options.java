// Stand-in for the host's Options: only what Sanctuary calls.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD, 225, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD, 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD, 43, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD, 59, KeyMapping.Category.MISC);
    public String language = "en_us";
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> showSubtitles = OptionInstance.createBoolean("options.showSubtitles", false);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("options.renderClouds", OptionInstance.noTooltip(), (c, v) -> c, new OptionInstance.Enum<>(java.util.List.of(CloudStatus.values()), null), CloudStatus.FANCY, v -> { });
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
    public OptionInstance<Boolean> showSubtitles() { return showSubtitles; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public CloudStatus getCloudsType() { return cloudStatus.get(); }
    public int getEffectiveRenderDistance() { return 12; }
    public void save() { }
}
