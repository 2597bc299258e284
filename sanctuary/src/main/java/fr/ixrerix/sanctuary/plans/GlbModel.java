/*
 * Parses a binary glTF 2.0 file into a flat list of world-space textured triangles, refusing
 * anything outside a narrow supported subset with an IOException whose message is glb_ plus a
 * short code. The static read(byte[]) checks the header and both chunks, then builds one GlbModel
 * that walks the chosen scene's node tree. node composes transforms and hands each mesh primitive
 * to primitive, which resolves accessors, bakes the material colour into a texture and appends
 * faces. The instance's caches and pixel counters live for that single walk, so the budgets cover
 * the whole file.
 */
package fr.ixrerix.sanctuary.plans;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Reads a restricted subset of binary glTF 2.0 models into textured faces. */
public final class GlbModel {
  /**
   * Upper bound on size: load checks it against the file size, and read(byte[]) checks it against
   * the array length.
   */
  public static final int MAX_BYTES = 8 * 1024 * 1024;
  /**
   * Triangle budget shared by the whole model; primitive compares each primitive's count with what
   * remains, and accessor caps element counts at three times this value.
   */
  public static final int MAX_TRIANGLES = 16384;

  /**
   * Result of load; id is the hex SHA-256 of the exact file bytes, so identical files get the same
   * id whatever their name.
   */
  public record Asset(String id, String name, List<StatueVoxelizer.Face> faces) {}

  private final JsonObject root;
  private final ByteBuffer bin;
  private final List<StatueVoxelizer.Face> faces = new ArrayList<>();
  /**
   * Decoded textures keyed by glTF image index, so an image used by several textures is decoded
   * once.
   */
  private final Map<Integer, StatueVoxelizer.Texture> images = new HashMap<>();
  /**
   * Baked textures keyed by material index, with -1 for primitives without a material; once an
   * entry exists, later primitives with that index reuse it instead of applying factors and alpha
   * again.
   */
  private final Map<Integer, StatueVoxelizer.Texture> materials = new HashMap<>();
  /**
   * Node indices already entered; a node reached twice, whether through a cycle or through two
   * parents, is refused.
   */
  private final Set<Integer> visited = new HashSet<>();
  /**
   * Running pixel totals: decodedPixels counts distinct decoded images, materialPixels counts each
   * newly baked material; each is capped at 4,194,304.
   */
  private long decodedPixels, materialPixels;

  private GlbModel(JsonObject root, ByteBuffer bin) { this.root = root; this.bin = bin; }

  public static String name(Path path) {
    String n = path.getFileName().toString();
    // Drops the last four characters of the file name and keeps at most 128 characters.
    return n.substring(0, Math.min(128, n.length() - 4));
  }

  public static List<StatueVoxelizer.Face> read(Path path) throws IOException {
    return load(path).faces;
  }

  public static Asset load(Path path) throws IOException {
    if (!CreationLibrary.accepts(path, CreationLibrary.Kind.MODEL)) throw error("format");
    if (!Files.isRegularFile(path)) throw error("file");
    if (Files.size(path) > MAX_BYTES) throw error("file_limit");
    try (InputStream input = Files.newInputStream(path)) {
      // Reads at most one byte past the limit, so a file that grew after the size check still
      // fails the length test in read(byte[]).
      byte[] bytes = input.readNBytes(MAX_BYTES + 1);
      List<StatueVoxelizer.Face> faces = read(bytes);
      try {
        String id = "sanctuary:model/" + HexFormat.of()
            .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        return new Asset(id, name(path), faces);
      } catch (NoSuchAlgorithmException impossible) {
        // SHA-256 is required on every Java platform, so this branch is not expected to run.
        throw new AssertionError(impossible);
      }
    }
  }

  public static List<StatueVoxelizer.Face> read(byte[] bytes) throws IOException {
    try {
      // Refuses input too short to hold the header and chunk headers, or longer than the limit.
      if (bytes.length < 28 || bytes.length > MAX_BYTES) throw error("file_limit");
      ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      // Header: magic, container version 2, and a declared total length that must equal the array
      // length exactly.
      if (b.getInt() != 0x46546C67 || b.getInt() != 2 || b.getInt() != bytes.length) throw error("format");
      int jsonLength = b.getInt();
      // The first chunk must be the JSON chunk, at most 1 MiB, four-byte aligned and wholly inside
      // the input.
      if (b.getInt() != 0x4E4F534A || jsonLength < 2 || jsonLength > 1_048_576
          || jsonLength % 4 != 0 || jsonLength > b.remaining()) throw error("format");
      byte[] json = new byte[jsonLength]; b.get(json);
      String text = new String(json, StandardCharsets.UTF_8);
      // Nesting is measured before parsing, so deeply nested text never reaches the parser.
      checkDepth(text);
      JsonObject root = JsonParser.parseString(text).getAsJsonObject();
      if (!root.getAsJsonObject("asset").get("version").getAsString().equals("2.0")) throw error("format");
      // A list of required extensions passes only if every entry is the unlit-material extension.
      for (JsonElement required : array(root, "extensionsRequired"))
        if (!required.getAsString().equals("KHR_materials_unlit")) throw error("extension");
      if (b.remaining() < 8) throw error("buffer");
      int length = b.getInt();
      // The binary chunk must follow at once and run exactly to the end of the input.
      if (b.getInt() != 0x004E4942 || length < 0 || length % 4 != 0 || length != b.remaining()) throw error("buffer");
      JsonArray buffers = array(root, "buffers");
      if (buffers.size() != 1 || buffers.get(0).getAsJsonObject().has("uri")) throw error("external");
      int declared = integer(buffers.get(0).getAsJsonObject(), "byteLength", -1);
      // byteLength may fall up to three bytes short of the chunk to allow for padding: declared 10
      // in a 12-byte chunk passes, declared 8 does not.
      if (declared < 0 || declared > length || length - declared > 3) throw error("buffer");
      // Limiting the slice to the declared length makes every bounds check in view measure against
      // the real buffer, not the padding.
      ByteBuffer binary = b.slice().order(ByteOrder.LITTLE_ENDIAN); binary.limit(declared);
      GlbModel model = new GlbModel(root, binary);
      if (array(root, "nodes").size() > 4096) throw error("model_limit");
      // Uses the top-level scene index, or scene 0 when absent; a file without scenes fails here
      // as a format error.
      JsonObject scene = object(array(root, "scenes"), integer(root, "scene", 0));
      // Each root node starts from the identity matrix at depth 0.
      for (JsonElement node : array(scene, "nodes")) model.node(node.getAsInt(), new Matrix4f(), 0);
      if (model.faces.isEmpty()) throw error("empty_model");
      return List.copyOf(model.faces);
    } catch (IOException e) { throw e; }
    catch (RuntimeException e) { throw error("format"); }
  }

  /**
   * Visits one node depth-first: builds its world transform, emits its mesh, then recurses into
   * its children with that composed transform.
   */
  private void node(int index, Matrix4f parent, int depth) throws IOException {
    // A depth above 64 or an index seen before stops the walk.
    if (depth > 64 || !visited.add(index)) throw error("hierarchy");
    JsonObject node = object(array(root, "nodes"), index);
    if (node.has("skin") || node.has("weights")) throw error("animated");
    Matrix4f transform = new Matrix4f();
    // A matrix replaces translation, rotation and scale and must hold 16 finite numbers.
    if (node.has("matrix")) transform.set(vector(node, "matrix", 16, null));
    else {
      float[] t = vector(node, "translation", 3, new float[] {0, 0, 0});
      float[] r = vector(node, "rotation", 4, new float[] {0, 0, 0, 1});
      float[] s = vector(node, "scale", 3, new float[] {1, 1, 1});
      Quaternionf q = new Quaternionf(r[0], r[1], r[2], r[3]);
      // A near-zero quaternion has no usable direction, so it is refused before normalizing.
      if (q.lengthSquared() < 1.0E-5F) throw error("transform");
      transform.translationRotateScale(new Vector3f(t), q.normalize(), new Vector3f(s));
    }
    // Computes parent times local into a new matrix, leaving the parent untouched for sibling
    // nodes.
    transform = parent.mul(transform, new Matrix4f());
    if (!transform.isFinite()) throw error("transform");
    if (node.has("mesh")) {
      JsonObject mesh = object(array(root, "meshes"), integer(node, "mesh", -1));
      if (mesh.has("weights")) throw error("animated");
      for (JsonElement primitive : array(mesh, "primitives")) primitive(primitive.getAsJsonObject(), transform);
    }
    for (JsonElement child : array(node, "children")) node(child.getAsInt(), transform, depth + 1);
  }

  /**
   * Turns one triangle-list primitive into faces: resolves positions, bakes or reuses the material
   * texture, then reads indices and emits one face for every three vertices.
   */
  private void primitive(JsonObject primitive, Matrix4f transform) throws IOException {
    // Missing mode defaults to 4, the only accepted mode; morph targets are refused.
    if (integer(primitive, "mode", 4) != 4 || primitive.has("targets")) throw error("triangles");
    if (primitive.has("extensions")) throw error("extension");
    JsonObject attributes = primitive.getAsJsonObject("attributes");
    Accessor positions = accessor(integer(attributes, "POSITION", -1), "VEC3");
    // Positions must use float components.
    if (positions.type != 5126) throw error("accessor");
    int materialId = integer(primitive, "material", -1);
    // A texture already baked for this material by an earlier primitive, or null.
    StatueVoxelizer.Texture baked = materials.get(materialId);
    JsonObject material = primitive.has("material")
        ? object(array(root, "materials"), materialId) : new JsonObject();
    String alpha = material.has("alphaMode") ? material.get("alphaMode").getAsString() : "OPAQUE";
    // Only opaque and alpha-tested materials pass; any other mode is refused.
    if (!Set.of("OPAQUE", "MASK").contains(alpha)) throw error("alpha");
    JsonObject pbr = material.has("pbrMetallicRoughness")
        ? material.getAsJsonObject("pbrMetallicRoughness") : new JsonObject();
    float[] factor = vector(pbr, "baseColorFactor", 4, new float[] {1, 1, 1, 1});
    for (float channel : factor) if (channel < 0 || channel > 1) throw error("material");
    StatueVoxelizer.Texture texture = WHITE;
    Accessor uv = null;
    if (pbr.has("baseColorTexture")) {
      JsonObject info = pbr.getAsJsonObject("baseColorTexture");
      if (info.has("extensions")) throw error("extension");
      // The texture's texCoord selects the UV attribute, e.g. texCoord 1 reads TEXCOORD_1.
      String channel = "TEXCOORD_" + integer(info, "texCoord", 0);
      uv = accessor(integer(attributes, channel, -1), "VEC2");
      // UVs need one entry per position and must be floats or normalized integers.
      if (uv.count != positions.count || uv.type != 5126 && !uv.normalized) throw error("accessor");
      JsonObject tex = object(array(root, "textures"), integer(info, "index", -1));
      if (tex.has("extensions")) throw error("extension");
      texture = image(integer(tex, "source", -1));
      JsonObject sampler = tex.has("sampler") ? object(array(root, "samplers"), integer(tex, "sampler", -1)) : new JsonObject();
      // A missing sampler or wrap field defaults to 10497, and only three wrap codes are accepted.
      int ws = integer(sampler, "wrapS", 10497), wt = integer(sampler, "wrapT", 10497);
      if (!Set.of(10497, 33071, 33648).contains(ws) || !Set.of(10497, 33071, 33648).contains(wt)) throw error("texture");
      // Wrap modes are copied only when this primitive bakes the texture; a reused baked texture
      // keeps the wrap modes of the primitive that first baked it.
      if (baked == null) texture = new StatueVoxelizer.Texture(texture.width(), texture.height(), texture.argb(), ws, wt);
    }
    if (baked != null) texture = baked;
    else {
    materialPixels += (long) texture.width() * texture.height();
    // The bake budget counts every baked material, even one sharing a decoded image with another.
    if (materialPixels > 4_194_304) throw error("texture_limit");
    // Cloning leaves the cached decoded image unchanged while its pixels are rewritten.
    int[] pixels = texture.argb().clone();
    float cutoff = material.has("alphaCutoff") ? material.get("alphaCutoff").getAsFloat() : 0.5F;
    if (!Float.isFinite(cutoff) || cutoff < 0 || cutoff > 1) throw error("alpha");
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      // Alpha becomes 0 or 255: always 255 for OPAQUE; for MASK the texel alpha times the factor's
      // alpha is compared with the cutoff, e.g. alpha 128 with factor 1 gives 0.502, which passes
      // the default 0.5.
      int a = alpha.equals("OPAQUE") || (c >>> 24) / 255F * factor[3] >= cutoff ? 255 : 0;
      int r = channel(c >> 16 & 255, factor[0]);
      int g = channel(c >> 8 & 255, factor[1]);
      int bl = channel(c & 255, factor[2]);
      pixels[i] = a << 24 | r << 16 | g << 8 | bl;
    }
    texture = new StatueVoxelizer.Texture(texture.width(), texture.height(), pixels,
        texture.wrapS(), texture.wrapT());
    // Stored under the material index so later primitives skip the bake.
    materials.put(materialId, texture);
    }
    // Vertex colours are refused rather than ignored.
    if (attributes.has("COLOR_0")) throw error("vertex_colors");
    Accessor indices = primitive.has("indices")
        ? accessor(integer(primitive, "indices", -1), "SCALAR") : null;
    // Indices must be plain unsigned integers, neither floats nor normalized values.
    if (indices != null && (indices.type == 5126 || indices.normalized)) throw error("accessor");
    int count = indices == null ? positions.count : indices.count;
    // The vertex count must form whole triangles that fit the remaining budget: with 16,000 faces
    // already stored, a primitive may add at most 384.
    if (count % 3 != 0 || count / 3 > MAX_TRIANGLES - faces.size()) throw error("model_limit");
    for (int i = 0; i < count; i += 3) {
      StatueVoxelizer.Vertex[] v = new StatueVoxelizer.Vertex[3];
      for (int j = 0; j < 3; j++) {
        // Without indices, vertices are taken in order.
        int at = indices == null ? i + j : (int) indices.value(i + j, 0);
        if (at < 0 || at >= positions.count) throw error("accessor");
        Vector3f p = transform.transformPosition(new Vector3f((float) positions.value(at, 0),
            (float) positions.value(at, 1), (float) positions.value(at, 2)));
        // Refuses vertices farther than 1e8 from the origin after transformation (squared length
        // 1e16).
        if (!p.isFinite() || p.lengthSquared() > 1.0E16F) throw error("transform");
        // UVs are 0 when no texture is bound.
        v[j] = new StatueVoxelizer.Vertex(p.x, p.y, p.z,
            uv == null ? 0 : (float) uv.value(at, 0), uv == null ? 0 : (float) uv.value(at, 1));
      }
      faces.add(new StatueVoxelizer.Face(v[0], v[1], v[2], v[2], texture, -1));
    }
  }

  /**
   * Decodes an embedded PNG or JPEG once per image index, reading its size from the header first
   * so oversized images fail before their pixels are decoded.
   */
  private StatueVoxelizer.Texture image(int index) throws IOException {
    StatueVoxelizer.Texture cached = images.get(index);
    if (cached != null) return cached;
    JsonObject image = object(array(root, "images"), index);
    if (image.has("uri")) throw error("external");
    String mime = image.get("mimeType").getAsString();
    if (!Set.of("image/png", "image/jpeg").contains(mime)) throw error("texture");
    ByteBuffer view = view(integer(image, "bufferView", -1));
    byte[] bytes = new byte[view.remaining()]; view.get(bytes);
    try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
      if (!readers.hasNext()) throw error("texture");
      ImageReader reader = readers.next();
      try {
        reader.setInput(stream);
        int w = reader.getWidth(0), h = reader.getHeight(0);
        // The running total includes this image, so several medium images can together exceed the
        // limit.
        if (w < 1 || h < 1 || w > 4096 || h > 4096 || (decodedPixels += (long) w * h) > 4_194_304)
          throw error("texture_limit");
        BufferedImage decoded = reader.read(0);
        // getRGB returns packed ARGB ints row by row, w per row.
        var result = new StatueVoxelizer.Texture(w, h, decoded.getRGB(0, 0, w, h, null, 0, w));
        images.put(index, result); return result;
      } finally { reader.dispose(); }
    }
  }

  /**
   * Returns a little-endian slice of the binary buffer for one buffer view; the bound is summed as
   * a long so offset plus length cannot wrap.
   */
  private ByteBuffer view(int index) throws IOException {
    JsonObject view = object(array(root, "bufferViews"), index);
    int offset = integer(view, "byteOffset", 0), length = integer(view, "byteLength", -1);
    if (integer(view, "buffer", -1) != 0 || view.has("extensions") || offset < 0 || length < 0
        || (long) offset + length > bin.limit()) throw error("buffer");
    return bin.slice(offset, length).order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Typed reader over a buffer view; component j of element i sits at offset + i * stride + j *
   * size, e.g. for float VEC3 with stride 12, element 2 component 1 is 28 bytes past offset.
   */
  private record Accessor(ByteBuffer bytes, int count, int type, int components, int offset, int stride, boolean normalized) {
    double value(int i, int j) throws IOException {
      // Component size: 1 for unsigned bytes, 2 for unsigned shorts, 4 otherwise.
      int size = type == 5121 ? 1 : type == 5123 ? 2 : 4;
      int at = offset + i * stride + j * size;
      double value = switch (type) {
        case 5121 -> Byte.toUnsignedInt(bytes.get(at));
        case 5123 -> Short.toUnsignedInt(bytes.getShort(at));
        case 5125 -> Integer.toUnsignedLong(bytes.getInt(at));
        case 5126 -> bytes.getFloat(at);
        default -> throw error("accessor");
      };
      // Normalized values map into 0..1, e.g. byte 255 gives 1.0; accessor allows this only for
      // bytes and shorts.
      if (normalized) value /= type == 5121 ? 255D : 65535D;
      if (!Double.isFinite(value)) throw error("accessor");
      return value;
    }
  }

  /**
   * Checks an accessor of the expected type and returns a reader whose every element lies inside
   * its buffer view.
   */
  private Accessor accessor(int index, String expected) throws IOException {
    JsonObject a = object(array(root, "accessors"), index);
    if (a.has("sparse") || !expected.equals(a.get("type").getAsString())) throw error("accessor");
    int count = integer(a, "count", -1), type = integer(a, "componentType", -1);
    int offset = integer(a, "byteOffset", 0);
    boolean normalized = a.has("normalized") && a.get("normalized").getAsBoolean();
    // Normalized is refused for 32-bit integers and floats.
    if (!Set.of(5121, 5123, 5125, 5126).contains(type)
        || normalized && (type == 5125 || type == 5126)) throw error("accessor");
    int components = expected.equals("VEC3") ? 3 : expected.equals("VEC2") ? 2 : 1;
    int size = type == 5121 ? 1 : type == 5123 ? 2 : 4;
    int viewIndex = integer(a, "bufferView", -1);
    JsonObject v = object(array(root, "bufferViews"), viewIndex);
    ByteBuffer bytes = view(viewIndex);
    // Stride defaults to tight packing, e.g. 12 bytes for float VEC3.
    int stride = integer(v, "byteStride", components * size);
    // The last element must end inside the view: count 3, stride 12, offset 0 for float VEC3 needs
    // 0 + 2 * 12 + 12 = 36 bytes.
    if (count < 1 || count > 3 * MAX_TRIANGLES || offset < 0 || offset % size != 0
        || stride < components * size || stride > 252 || stride % size != 0
        || (long) offset + (long) (count - 1) * stride + components * size > bytes.remaining())
      throw error("accessor");
    return new Accessor(bytes, count, type, components, offset, stride, normalized);
  }

  /**
   * Scales an sRGB channel by a linear factor: decodes to linear, multiplies, re-encodes; e.g. 255
   * with factor 0.5 re-encodes to about 0.735, so 188.
   */
  private static int channel(int srgb, float factor) throws IOException {
    if (factor < 0 || factor > 1) throw error("material");
    double c = srgb / 255D;
    c = c <= 0.04045D ? c / 12.92D : Math.pow((c + 0.055D) / 1.055D, 2.4D);
    c *= factor;
    c = c <= 0.0031308D ? 12.92D * c : 1.055D * Math.pow(c, 1D / 2.4D) - 0.055D;
    return (int) Math.round(c * 255D);
  }

  /**
   * An absent key gives an empty array, so loops over optional lists do nothing.
   */
  private static JsonArray array(JsonObject object, String key) {
    return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
  }
  /**
   * An index out of range is a format error.
   */
  private static JsonObject object(JsonArray array, int index) throws IOException {
    if (index < 0 || index >= array.size()) throw error("format"); return array.get(index).getAsJsonObject();
  }
  private static int integer(JsonObject object, String key, int fallback) {
    // intValueExact throws on fractions or values beyond int range, which read reports as a format
    // error.
    return object.has(key) ? object.get(key).getAsBigDecimal().intValueExact() : fallback;
  }
  /**
   * Reads a fixed-length array of finite floats, or returns the given fallback array itself when
   * the key is absent.
   */
  private static float[] vector(JsonObject object, String key, int count, float[] fallback) throws IOException {
    if (!object.has(key)) return fallback;
    JsonArray values = object.getAsJsonArray(key);
    if (values.size() != count) throw error("format");
    float[] result = new float[count];
    for (int i = 0; i < count; i++) {
      result[i] = values.get(i).getAsFloat();
      if (!Float.isFinite(result[i])) throw error("format");
    }
    return result;
  }
  /**
   * Counts bracket nesting outside string literals, honouring backslash escapes, and fails past 64
   * levels.
   */
  private static void checkDepth(String json) throws IOException {
    int depth = 0; boolean string = false, escape = false;
    for (char c : json.toCharArray()) {
      if (string) { if (escape) escape = false; else if (c == '\\') escape = true; else if (c == '"') string = false; }
      else if (c == '"') string = true; else if (c == '{' || c == '[') { if (++depth > 64) throw error("format"); }
      else if (c == '}' || c == ']') depth--;
    }
  }
  private static IOException error(String code) { return new IOException("glb_" + code); }
  /**
   * One opaque white pixel (ARGB -1), used when no base colour texture is set so the factor alone
   * decides the colour.
   */
  private static final StatueVoxelizer.Texture WHITE = new StatueVoxelizer.Texture(1, 1, new int[] {-1});
}
