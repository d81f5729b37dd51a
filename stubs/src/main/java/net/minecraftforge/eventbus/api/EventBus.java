// Stand-in for Forge's event bus: a posted event reaches the static @SubscribeEvent methods of each
// registered class whose parameter type accepts it, and the listeners added for its type, in order of
// priority.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus {
    private record Listener(EventPriority priority, Class<?> type, Consumer<Object> handler) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                method.setAccessible(true);
                add(EventPriority.NORMAL, method.getParameterTypes()[0], event -> invoke(method, event));
            }
        }
    }

    /** receiveCancelled is kept for the signature: no event here can be cancelled. */
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener) {
        add(priority, eventType, event -> listener.accept((T) event));
    }

    private void add(EventPriority priority, Class<?> type, Consumer<Object> handler) {
        listeners.add(new Listener(priority, type, handler));
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    public void post(Event event) {
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)) {
                listener.handler().accept(event);
            }
        }
    }

    private static void invoke(Method method, Object event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException exception) {
            throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
