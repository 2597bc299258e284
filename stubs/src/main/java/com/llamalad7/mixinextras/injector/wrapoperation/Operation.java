// Stand-in for MixinExtras's Operation: only what Sanctuary calls.
package com.llamalad7.mixinextras.injector.wrapoperation;

@FunctionalInterface
public interface Operation<R> {
    R call(Object... args);
}
