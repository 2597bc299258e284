// Stand-in for MixinExtras's ModifyReturnValue: only what Sanctuary calls.
package com.llamalad7.mixinextras.injector;

public @interface ModifyReturnValue {
}
