// Stand-in for Mixin's static @Accessor/@Invoker methods: a Java agent that gives each one in a mixin interface the body Mixin would (read, write or call the target's static member); it applies nothing else.
package net.fabricmc.loader.impl;

import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeModel;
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
import java.security.ProtectionDomain;
import java.util.List;

public final class StaticAccessors {
    private static final DirectMethodHandleDesc BIND = ConstantDescs.ofCallsiteBootstrap(
            ClassDesc.of(StaticAccessors.class.getName()), "bind", ConstantDescs.CD_CallSite, ConstantDescs.CD_Class, ConstantDescs.CD_String);

    private StaticAccessors() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                return name != null && name.startsWith("fr/ixrerix/") ? apply(bytes) : null;
            }
        });
    }

    /** The class with its static accessor and invoker bodies replaced, or null when it has none. */
    static byte[] apply(byte[] bytes) {
        ClassFile files = ClassFile.of();
        ClassModel model = files.parse(bytes);
        Annotation mixin = annotation(model.findAttribute(Attributes.runtimeVisibleAnnotations()).map(a -> a.annotations()).orElse(List.of()), "Mixin");
        if (mixin == null || !model.flags().has(AccessFlag.INTERFACE)) return null;
        ClassDesc target = mixin.elements().stream().filter(e -> e.name().equalsString("value"))
                .map(e -> ((AnnotationValue.OfArray) e.value()).values().getFirst())
                .map(v -> ((AnnotationValue.OfClass) v).classSymbol()).findFirst().orElse(null);
        if (target == null || model.methods().stream().noneMatch(m -> member(m) != null)) return null;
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
        if (!method.flags().has(AccessFlag.STATIC)) return null;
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
            default -> lookup.findStatic(target, member, type);
        };
        return new ConstantCallSite(handle.asType(type));
    }
}
