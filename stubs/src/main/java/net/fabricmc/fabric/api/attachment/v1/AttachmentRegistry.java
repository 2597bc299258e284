// Stand-in for Fabric's AttachmentRegistry: only what Sanctuary calls.
package net.fabricmc.fabric.api.attachment.v1;

public class AttachmentRegistry {
}
