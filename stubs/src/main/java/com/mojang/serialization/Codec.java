// Stand-in for DataFixerUpper's Codec: a codec holds its name and parts; it encodes nothing and decodes nothing.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = of("string");
    Codec<Boolean> BOOL = of("bool");
    Codec<Byte> BYTE = of("byte");
    Codec<Short> SHORT = of("short");
    Codec<Integer> INT = of("int");
    Codec<Long> LONG = of("long");
    Codec<Float> FLOAT = of("float");
    Codec<Double> DOUBLE = of("double");

    /** What the codec stands for (for printing). */
    default String describe() {
        return getClass().getSimpleName();
    }

    static <A> Codec<A> of(String description) {
        return new Named<>(description);
    }

    record Named<A>(String describe) implements Codec<A> {
    }

    static Codec<Integer> intRange(int min, int max) {
        return of("int[" + min + ".." + max + "]");
    }

    static Codec<Float> floatRange(float min, float max) {
        return of("float[" + min + ".." + max + "]");
    }

    static Codec<Double> doubleRange(double min, double max) {
        return of("double[" + min + ".." + max + "]");
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> key, Codec<V> value) {
        return of("map<" + key.describe() + "," + value.describe() + ">");
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return of("either<" + first.describe() + "," + second.describe() + ">");
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return element.listOf();
    }

    static <A> Codec<A> unit(A value) {
        return of("unit");
    }

    default Codec<List<A>> listOf() {
        return of("list<" + describe() + ">");
    }

    default Codec<List<A>> listOf(int min, int max) {
        return of("list<" + describe() + ">[" + min + ".." + max + "]");
    }

    default Codec<List<A>> sizeLimitedListOf(int max) {
        return listOf(0, max);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of(name + ":" + describe());
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.of(name + "?:" + describe());
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.of(name + "?:" + describe() + "=" + defaultValue);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(describe());
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return of(describe());
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return of(describe());
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return this;
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.error(() -> "The stand-in does not encode " + describe());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return DataResult.error(() -> "The stand-in does not decode " + describe());
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return DataResult.error(() -> "The stand-in does not decode " + describe());
    }
}
