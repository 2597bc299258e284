// Stand-in for MixinExtras's ModifyReturnValue: only what Sanctuary calls.
package com.llamalad7.mixinextras.injector;

import org.spongepowered.asm.mixin.injection.At;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModifyReturnValue {
    String[] method();

    At[] at();

    int require() default -1;
}
