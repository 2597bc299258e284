// Stand-in for MixinExtras's Operation: only what Sanctuary calls.
package com.llamalad7.mixinextras.injector.wrapoperation;

public class Operation<T> {
}
