// Stand-in for Mixin's accessor mixins: a Java agent that gives each static @Accessor/@Invoker method of a mixin interface the body Mixin would (read, write or call the target's static member), and makes the target of an interface of instance accessors and invokers implement it; it applies nothing else.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.classfile.AccessFlags;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeModel;
import java.lang.classfile.Interfaces;
import java.lang.classfile.MethodModel;
import java.lang.classfile.TypeKind;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.DirectMethodHandleDesc;
import java.lang.constant.DynamicCallSiteDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessFlag;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StaticAccessors {
    private static final DirectMethodHandleDesc BIND = ConstantDescs.ofCallsiteBootstrap(
            ClassDesc.of(StaticAccessors.class.getName()), "bind", ConstantDescs.CD_CallSite, ConstantDescs.CD_Class, ConstantDescs.CD_String);

    private StaticAccessors() {
    }

    /** The mixin configs' interfaces of instance accessors and invokers, by the internal name of their target. */
    private static final Map<String, List<ClassModel>> ACCESSORS = new HashMap<>();
    /** Their internal names: Mixin makes them public, so a target in another package can implement them. */
    private static final Set<String> INTERFACES = new HashSet<>();

    public static void premain(String args, Instrumentation instrumentation) {
        for (FabricLoaderImpl.Mod mod : FabricLoaderImpl.INSTANCE.mods()) {
            for (String config : mod.mixinConfigs()) accessors(config);
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name != null && ACCESSORS.containsKey(name)) return implement(bytes, ACCESSORS.get(name));
                if (name == null || !name.startsWith("fr/ixrerix/")) return null;
                byte[] applied = apply(bytes);
                return INTERFACES.contains(name) ? ClassFile.of().transformClass(ClassFile.of().parse(applied == null ? bytes : applied),
                        (builder, element) -> {
                            if (element instanceof AccessFlags flags) builder.withFlags(flags.flagsMask() | ClassFile.ACC_PUBLIC);
                            else builder.with(element);
                        }) : applied;
            }
        });
    }

    /** Records the config's mixin interfaces whose every abstract method is an instance @Accessor or @Invoker (read, never loaded). */
    private static void accessors(String config) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try (InputStream in = loader.getResourceAsStream(config)) {
            if (in == null) return;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = json.has("package") ? json.get("package").getAsString() + "." : "";
            for (String side : List.of("mixins", "client", "server")) {
                if (!json.has(side)) continue;
                for (JsonElement name : json.getAsJsonArray(side)) {
                    try (InputStream bytes = loader.getResourceAsStream((pkg + name.getAsString()).replace('.', '/') + ".class")) {
                        if (bytes == null) continue;
                        ClassModel model = ClassFile.of().parse(bytes.readAllBytes());
                        ClassDesc target = target(model);
                        List<MethodModel> abstracts = model.methods().stream().filter(m -> m.flags().has(AccessFlag.ABSTRACT)).toList();
                        if (target == null || !model.flags().has(AccessFlag.INTERFACE) || abstracts.isEmpty()
                                || abstracts.stream().anyMatch(m -> named(m) == null)) continue;
                        ACCESSORS.computeIfAbsent(target.descriptorString().substring(1).replace(";", ""), k -> new ArrayList<>()).add(model);
                        INTERFACES.add(model.thisClass().asInternalName());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The target class implementing the interfaces, each accessor reading or writing its field, each invoker calling its method. */
    static byte[] implement(byte[] bytes, List<ClassModel> interfaces) {
        ClassFile files = ClassFile.of();
        ClassModel model = files.parse(bytes);
        ClassDesc self = model.thisClass().asSymbol();
        List<ClassDesc> implemented = new ArrayList<>(model.interfaces().stream().map(i -> i.asSymbol()).toList());
        for (ClassModel accessor : interfaces) implemented.add(accessor.thisClass().asSymbol());
        return files.transformClass(model, ClassTransform.dropping(e -> e instanceof Interfaces).andThen(ClassTransform.endHandler(builder -> {
            builder.withInterfaceSymbols(implemented);
            Set<String> written = new HashSet<>();
            for (ClassModel accessor : interfaces) {
                for (MethodModel method : accessor.methods()) {
                    // two interfaces naming the same accessor share one body
                    if (!method.flags().has(AccessFlag.ABSTRACT) || !written.add(method.methodName().stringValue() + method.methodType().stringValue())) continue;
                    MethodTypeDesc type = method.methodTypeSymbol();
                    String member = named(method);
                    boolean invoker = annotation(annotations(method), "Invoker") != null;
                    builder.withMethodBody(method.methodName().stringValue(), type, ClassFile.ACC_PUBLIC, code -> {
                        code.aload(0);
                        int slot = 1;
                        for (ClassDesc parameter : type.parameterList()) {
                            code.loadLocal(TypeKind.from(parameter), slot);
                            slot += TypeKind.from(parameter).slotSize();
                        }
                        if (invoker) {
                            code.invokevirtual(self, member, type);
                        } else if (type.parameterCount() == 0) {
                            ClassDesc declared = field(model, member, type.returnType());
                            code.getfield(self, member, declared);
                            if (!declared.equals(type.returnType())) code.checkcast(type.returnType());
                        } else {
                            ClassDesc declared = field(model, member, type.parameterList().getFirst());
                            if (!declared.equals(type.parameterList().getFirst())) code.checkcast(declared);
                            code.putfield(self, member, declared);
                        }
                        code.return_(TypeKind.from(type.returnType()));
                    });
                }
            }
        })));
    }

    /** The type of the target's own field, or the accessor's type for a field it inherits. */
    private static ClassDesc field(ClassModel target, String name, ClassDesc fallback) {
        return target.fields().stream().filter(f -> f.fieldName().equalsString(name)).map(f -> f.fieldTypeSymbol()).findFirst().orElse(fallback);
    }

    private static ClassDesc target(ClassModel model) {
        Annotation mixin = annotation(model.findAttribute(Attributes.runtimeVisibleAnnotations()).map(a -> a.annotations()).orElse(List.of()), "Mixin");
        return mixin == null ? null : mixin.elements().stream().filter(e -> e.name().equalsString("value"))
                .map(e -> ((AnnotationValue.OfArray) e.value()).values().getFirst())
                .map(v -> ((AnnotationValue.OfClass) v).classSymbol()).findFirst().orElse(null);
    }

    /** The class with its static accessor and invoker bodies replaced, or null when it has none. */
    static byte[] apply(byte[] bytes) {
        ClassFile files = ClassFile.of();
        ClassModel model = files.parse(bytes);
        ClassDesc target = target(model);
        if (target == null || !model.flags().has(AccessFlag.INTERFACE) || model.methods().stream().noneMatch(m -> member(m) != null)) return null;
        return files.transformClass(model, ClassTransform.transformingMethods(m -> member(m) != null, (method, element) -> {
            if (!(element instanceof CodeModel)) {
                method.with(element);
                return;
            }
            MethodModel accessor = ((CodeModel) element).parent().orElseThrow();
            MethodTypeDesc type = accessor.methodTypeSymbol();
            String kind = annotation(annotations(accessor), "Invoker") != null ? "invoke" : type.parameterCount() == 0 ? "get" : "set";
            method.withCode(code -> {
                int slot = 0;
                for (ClassDesc parameter : type.parameterList()) {
                    code.loadLocal(TypeKind.from(parameter), slot);
                    slot += TypeKind.from(parameter).slotSize();
                }
                code.invokedynamic(DynamicCallSiteDesc.of(BIND, member(accessor), type, target, kind));
                code.return_(TypeKind.from(type.returnType()));
            });
        }));
    }

    /** The target member a static @Accessor or @Invoker names, or null for any other method. */
    private static String member(MethodModel method) {
        return method.flags().has(AccessFlag.STATIC) ? named(method) : null;
    }

    /** The target member an @Accessor or @Invoker names, or null for any other method. */
    private static String named(MethodModel method) {
        // Returns null when the annotation has no value. Mixin instead derives the member name
        // from the method name by its get, set, is, call or invoke prefix, but here such a method
        // is not rewritten, and an interface holding one is not implemented.
        Annotation found = annotation(annotations(method), "Accessor");
        if (found == null) found = annotation(annotations(method), "Invoker");
        return found == null ? null : found.elements().stream().filter(e -> e.name().equalsString("value"))
                .map(e -> ((AnnotationValue.OfString) e.value()).stringValue()).findFirst().orElse(null);
    }

    private static List<Annotation> annotations(MethodModel method) {
        return method.findAttribute(Attributes.runtimeVisibleAnnotations()).map(a -> a.annotations()).orElse(List.of());
    }

    private static Annotation annotation(List<Annotation> annotations, String simpleName) {
        return annotations.stream().filter(a -> a.classSymbol().descriptorString().startsWith("Lorg/spongepowered/asm/mixin/")
                && a.classSymbol().displayName().equals(simpleName)).findFirst().orElse(null);
    }

    /** Bootstrap of the rewritten bodies: the target's static field getter or setter, or its static method. */
    public static CallSite bind(MethodHandles.Lookup caller, String member, MethodType type, Class<?> target, String kind) throws ReflectiveOperationException {
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(target, caller);
        MethodHandle handle = switch (kind) {
            case "get" -> lookup.findStaticGetter(target, member, target.getDeclaredField(member).getType());
            case "set" -> lookup.findStaticSetter(target, member, target.getDeclaredField(member).getType());
            // An @Invoker naming <init>, which Mixin turns into a constructor call, reaches
            // findStatic here and fails when the call site is first linked.
            default -> lookup.findStatic(target, member, type);
        };
        return new ConstantCallSite(handle.asType(type));
    }
}
