// Stand-in for DataFixerUpper's MapCodec: a named field of a record codec, no encoding.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;

public class MapCodec<A> {
    private final String description;

    protected MapCodec(String description) {
        this.description = description;
    }

    public String describe() {
        return description;
    }

    public static <A> MapCodec<A> of(String description) {
        return new MapCodec<>(description);
    }

    public static <A> MapCodec<A> unit(A value) {
        return of("unit");
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return of("unit");
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        return Codec.of("{" + describe() + "}");
    }

    public MapCodec<A> fieldOf(String name) {
        return of(name + ":{" + describe() + "}");
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(describe());
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> check) {
        return this;
    }

    @Override
    public String toString() {
        return "MapCodec[" + describe() + "]";
    }
}
