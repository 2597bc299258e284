// Stand-in for MixinExtras's Local: only what Sanctuary calls.
package com.llamalad7.mixinextras.sugar;

public @interface Local {
}
