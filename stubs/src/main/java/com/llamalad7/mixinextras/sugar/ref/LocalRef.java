// Stand-in for MixinExtras's LocalRef: a plain holder for a local variable.
package com.llamalad7.mixinextras.sugar.ref;

public interface LocalRef<T> {
    T get();

    void set(T value);
}
