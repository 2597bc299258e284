// Stand-in for DataFixerUpper's Applicative: here it only joins record fields (see Products).
package com.mojang.datafixers.kinds;

public interface Applicative<F extends K1, Mu extends K1> {
    /** Joins the given fields and the function that builds the record from them. */
    <R> App<F, R> record(Object function, Object... fields);
}
