// Stand-in for Fabric's EventFactory: array-backed events that keep their listeners and rebuild the invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Events made here run listeners strictly in register order with no phase support, unlike
 * Fabric's, and each one is also logged in CREATED with its calling class, a list Fabric does not
 * keep.
 */
public final class EventFactory {
    private static final List<Created> CREATED = new ArrayList<>();

    /** An event and the class that made it (the launcher names each event by its field there). */
    public record Created(Class<?> owner, Event<?> event) {
    }

    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return make(type, invokerFactory, StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }

    private static <T> Event<T> make(Class<? super T> type, Function<T[], T> invokerFactory, Class<?> owner) {
        ArrayBacked<T> event = new ArrayBacked<>(type, invokerFactory);
        synchronized (CREATED) {
            CREATED.add(new Created(owner, event));
        }
        return event;
    }

    public static List<Created> created() {
        synchronized (CREATED) {
            return List.copyOf(CREATED);
        }
    }

    private static final class ArrayBacked<T> extends Event<T> {
        private final Class<? super T> type;
        private final Function<T[], T> invokerFactory;
        private final List<T> listeners = new ArrayList<>();

        ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.type = type;
            this.invokerFactory = invokerFactory;
            rebuild();
        }

        @Override
        public synchronized void register(T listener) {
            if (listener == null) throw new NullPointerException("Tried to register a null listener");
            listeners.add(listener);
            rebuild();
        }

        @SuppressWarnings("unchecked")
        private void rebuild() {
            T[] array = (T[]) Array.newInstance(type, listeners.size());
            invoker = invokerFactory.apply(listeners.toArray(array));
        }

        @Override
        public synchronized List<T> listeners() {
            return Collections.unmodifiableList(new ArrayList<>(listeners));
        }
    }
}
