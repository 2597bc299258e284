// Stand-in for MixinExtras's WrapOperation: only what Sanctuary calls.
package com.llamalad7.mixinextras.injector.wrapoperation;

public @interface WrapOperation {
}
