// Stand-in for Fabric's AttachmentType: only what Sanctuary calls.
package net.fabricmc.fabric.api.attachment.v1;

public class AttachmentType<T> {
}
