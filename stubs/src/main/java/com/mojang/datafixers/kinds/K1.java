// Stand-in for DataFixerUpper's K1: marker for a type constructor.
package com.mojang.datafixers.kinds;

public interface K1 {
}
