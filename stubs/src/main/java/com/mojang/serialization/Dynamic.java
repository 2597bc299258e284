// Stand-in for DataFixerUpper's Dynamic: a serialized value with its ops.
package com.mojang.serialization;

/**
 * Unlike the library's Dynamic, only getValue is offered.
 */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
