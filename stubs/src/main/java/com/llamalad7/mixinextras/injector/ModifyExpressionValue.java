// Stand-in for MixinExtras's ModifyExpressionValue: only what Sanctuary calls.
package com.llamalad7.mixinextras.injector;

public @interface ModifyExpressionValue {
}
