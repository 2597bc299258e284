// Stand-in for Fabric's WrapperBlockStateModel: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.model.loading.v1.wrapper;

public class WrapperBlockStateModel {
}
