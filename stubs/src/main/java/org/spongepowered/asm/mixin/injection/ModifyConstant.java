// Stand-in for Mixin's ModifyConstant: only what Sanctuary calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModifyConstant {
    String[] method();

    Constant[] constant() default {};

    int require() default -1;
}
