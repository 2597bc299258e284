// Stand-in for Fabric's AttachmentSyncPredicate: only what Sanctuary calls.
package net.fabricmc.fabric.api.attachment.v1;

public class AttachmentSyncPredicate {
}
