// Stand-in for DataFixerUpper's RecordCodecBuilder: only what Sanctuary calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
