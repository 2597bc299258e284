// Stand-in for Fabric's SimpleUnbakedExtraModel: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

public class SimpleUnbakedExtraModel<T> {
}
