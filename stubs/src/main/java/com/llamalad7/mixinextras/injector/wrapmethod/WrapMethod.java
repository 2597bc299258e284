// Stand-in for MixinExtras's WrapMethod: only what Sanctuary calls.
package com.llamalad7.mixinextras.injector.wrapmethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WrapMethod {
    String[] method();

    int require() default -1;
}
