// Stand-in for Minecraft's ClientAsset: only what Sanctuary calls.
package net.minecraft.core;

public interface ClientAsset {
    interface Texture extends ClientAsset {
    }

    record ResourceTexture(net.minecraft.resources.Identifier id, net.minecraft.resources.Identifier texturePath) implements Texture {
        public ResourceTexture(net.minecraft.resources.Identifier id) {
            this(id, id);
        }
    }
}
