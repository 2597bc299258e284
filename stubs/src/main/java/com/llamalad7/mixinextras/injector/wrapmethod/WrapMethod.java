// Stand-in for MixinExtras's WrapMethod: only what Sanctuary calls.
package com.llamalad7.mixinextras.injector.wrapmethod;

public @interface WrapMethod {
}
