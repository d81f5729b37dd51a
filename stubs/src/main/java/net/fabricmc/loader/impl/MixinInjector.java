// Stand-in for Mixin's weaving: the game's stand-in classes call inject at each point of a method, and
// the @Inject handlers of the mixins aimed at that class run there. The @Mixin annotation is kept in
// the class file only, so its targets are read with ASM.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinInjector {
    private static final Map<String, List<Object>> MIXINS_BY_TARGET = new ConcurrentHashMap<>();

    private MixinInjector() {
    }

    public static void register(String mixinClassName) throws ReflectiveOperationException, IOException {
        Class<?> mixinClass = Class.forName(mixinClassName);
        Constructor<?> constructor = mixinClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        // Mixin never instantiates a mixin class but merges its handlers into the target; here one
        // instance serves every target object, so a handler's this and fields are not the
        // target's.
        Object mixin = constructor.newInstance();
        for (String target : targets(mixinClassName)) {
            MIXINS_BY_TARGET.computeIfAbsent(target, key -> new CopyOnWriteArrayList<>()).add(mixin);
        }
    }

    /** Runs the handlers injected into method at the point "HEAD" or "TAIL", with the call's arguments. */
    public static void inject(Object target, String method, String point, CallbackInfo callback, Object... args) {
        for (Object mixin : MIXINS_BY_TARGET.getOrDefault(target.getClass().getName(), List.of())) {
            for (Method handler : mixin.getClass().getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                // Only the name before any descriptor is compared, so every overload of that name
                // gets the handler, whereas Mixin honours a given descriptor.
                if (inject != null && Arrays.stream(inject.method()).anyMatch(name -> name.split("\\(")[0].equals(method))
                        && Arrays.stream(inject.at()).map(At::value).anyMatch(point::equals)) {
                    Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
                    handlerArgs[args.length] = callback;
                    try {
                        handler.setAccessible(true);
                        handler.invoke(mixin, handlerArgs);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
                    } catch (IllegalAccessException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }

    private static List<String> targets(String mixinClassName) throws IOException {
        List<String> targets = new ArrayList<>();
        try (InputStream input = MixinInjector.class.getClassLoader().getResourceAsStream(mixinClassName.replace('.', '/') + ".class")) {
            new ClassReader(input).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    targets.add(value instanceof Type type ? type.getClassName() : value.toString());
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }
}
