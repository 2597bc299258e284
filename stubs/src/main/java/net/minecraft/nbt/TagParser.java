// Stand-in for Minecraft's TagParser: reads SNBT text ({a:1b,b:"x",c:[I;1,2]}) into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern SUFFIXED = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bBsSlL]");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[dDfF]?", Pattern.CASE_INSENSITIVE);

    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readCompound();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(() -> message).createWithContext(reader);
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            String key = reader.readString();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            if (!separator()) break;
        }
        expect('}');
        return tag;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw error("Expected value");
        char c = reader.peek();
        if (c == '{') return readCompound();
        if (c == '[') return readList();
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
        String text = reader.readUnquotedString();
        if (text.isEmpty()) throw error("Expected value");
        return typed(text);
    }

    private static Tag typed(String text) {
        try {
            if (SUFFIXED.matcher(text).matches()) {
                String digits = text.substring(0, text.length() - 1);
                return switch (Character.toLowerCase(text.charAt(text.length() - 1))) {
                    case 'b' -> ByteTag.valueOf(Byte.parseByte(digits));
                    case 's' -> new ValueTag(Tag.TAG_SHORT, Short.parseShort(digits));
                    default -> LongTag.valueOf(Long.parseLong(digits));
                };
            }
            if (INT.matcher(text).matches()) return IntTag.valueOf(Integer.parseInt(text));
            if (DECIMAL.matcher(text).matches()) {
                char last = Character.toLowerCase(text.charAt(text.length() - 1));
                if (last == 'f') return new ValueTag(Tag.TAG_FLOAT, Float.parseFloat(text.substring(0, text.length() - 1)));
                String digits = last == 'd' ? text.substring(0, text.length() - 1) : text;
                return new ValueTag(Tag.TAG_DOUBLE, Double.parseDouble(digits));
            }
        } catch (NumberFormatException e) {
            // not a number: a plain string
        }
        if (text.equalsIgnoreCase("true")) return ByteTag.valueOf(true);
        if (text.equalsIgnoreCase("false")) return ByteTag.valueOf(false);
        return StringTag.valueOf(text);
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        reader.skipWhitespace();
        if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
            char kind = reader.read();
            reader.skip();
            List<Long> values = new ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                Tag value = readValue();
                if (!(value instanceof NumericTag number)) throw error("Expected a number in array");
                values.add(number.longValue());
                if (!separator()) break;
            }
            expect(']');
            return switch (kind) {
                case 'B' -> {
                    byte[] a = new byte[values.size()];
                    for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
                    yield new ValueTag(Tag.TAG_BYTE_ARRAY, a);
                }
                case 'I' -> new ValueTag(Tag.TAG_INT_ARRAY, values.stream().mapToInt(Long::intValue).toArray());
                default -> new ValueTag(Tag.TAG_LONG_ARRAY, values.stream().mapToLong(Long::longValue).toArray());
            };
        }
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            list.add(readValue());
            if (!separator()) break;
        }
        expect(']');
        return list;
    }
}
