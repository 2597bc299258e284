// Stand-in for Minecraft's PlayerSkin: only what Sanctuary calls.
package net.minecraft.world.entity.player;

public record PlayerSkin(net.minecraft.core.ClientAsset.Texture body, net.minecraft.core.ClientAsset.Texture cape,
        net.minecraft.core.ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
    public static PlayerSkin insecure(net.minecraft.core.ClientAsset.Texture body, net.minecraft.core.ClientAsset.Texture cape,
            net.minecraft.core.ClientAsset.Texture elytra, PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
