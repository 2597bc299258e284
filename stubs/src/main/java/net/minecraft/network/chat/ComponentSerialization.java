// Stand-in for Minecraft's ComponentSerialization: codecs for chat components (text, translation and siblings; the stream codec carries the plain text).
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * encode and decode recurse through translation arguments and extra siblings; decode turns a map
 * lacking both translate and text, or any failed value read, into an error result.
 */
public final class ComponentSerialization {
    /** A component as {"text"} or {"translate", "fallback", "with"} plus "extra" siblings (style is not kept). */
    public static final Codec<Component> CODEC = Codec.of("component", ComponentSerialization::encode, ComponentSerialization::decode);
    /**
     * Minecraft's stream codec sends the whole component; this one sends only getString(), so the
     * receiver gets a single literal with no siblings or style.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buffer, component) -> buffer.writeUtf(component.getString(), 262144),
            buffer -> Component.literal(buffer.readUtf(262144)));

    private ComponentSerialization() {
    }

    private static DataResult<Object> encode(DynamicOps<Object> ops, Component component) {
        List<Pair<Object, Object>> fields = new ArrayList<>();
        if (component.getContents() instanceof TranslatableContents translation) {
            fields.add(Pair.of(ops.createString("translate"), ops.createString(translation.getKey())));
            if (translation.getFallback() != null) fields.add(Pair.of(ops.createString("fallback"), ops.createString(translation.getFallback())));
            List<Object> args = new ArrayList<>();
            for (Object arg : translation.getArgs()) {
                if (arg instanceof Component c) args.add(encode(ops, c).getOrThrow());
                else args.add(arg instanceof Number n ? ops.createNumeric(n) : ops.createString(String.valueOf(arg)));
            }
            if (!args.isEmpty()) fields.add(Pair.of(ops.createString("with"), ops.createList(args.stream())));
        } else {
            fields.add(Pair.of(ops.createString("text"), ops.createString(component.getContents().text())));
        }
        if (!component.getSiblings().isEmpty())
            fields.add(Pair.of(ops.createString("extra"), ops.createList(component.getSiblings().stream().map(c -> encode(ops, c).getOrThrow()))));
        return DataResult.success(ops.createMap(fields.stream()));
    }

    private static DataResult<Component> decode(DynamicOps<Object> ops, Object input) {
        DataResult<Stream<Pair<Object, Object>>> entries = ops.getMapValues(input);
        // Input that is not a map is read as a string literal; a list fails here, though Minecraft
        // accepts one as a component.
        if (entries.isError()) return ops.getStringValue(input).map(Component::literal);
        Map<String, Object> fields = new HashMap<>();
        entries.getOrThrow().forEach(e -> fields.put(ops.getStringValue(e.getFirst()).result().orElse(""), e.getSecond()));
        MutableComponent out;
        try {
            if (fields.containsKey("translate")) {
                List<Object> args = new ArrayList<>();
                if (fields.containsKey("with")) for (Object arg : ops.getStream(fields.get("with")).getOrThrow().toList()) {
                    DataResult<Number> number = ops.getNumberValue(arg);
                    args.add(number.isSuccess() ? number.getOrThrow() : ops.getStringValue(arg).isSuccess() ? ops.getStringValue(arg).getOrThrow() : decode(ops, arg).getOrThrow());
                }
                String fallback = fields.containsKey("fallback") ? ops.getStringValue(fields.get("fallback")).getOrThrow() : null;
                out = Component.translatableWithFallback(ops.getStringValue(fields.get("translate")).getOrThrow(), fallback, args.toArray());
            } else if (fields.containsKey("text")) {
                out = Component.literal(ops.getStringValue(fields.get("text")).getOrThrow());
            } else {
                return DataResult.error(() -> "Not a component: " + input);
            }
            if (fields.containsKey("extra")) for (Object sibling : ops.getStream(fields.get("extra")).getOrThrow().toList()) out.append(decode(ops, sibling).getOrThrow());
        } catch (IllegalStateException error) {
            return DataResult.error(error::getMessage);
        }
        return DataResult.success(out);
    }
}
