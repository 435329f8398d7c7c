// Stands in for the host's guard around event listeners: a listener that throws is recorded and the rest still run.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public final class GuardedBus implements IEventBus {
    private static final List<Failure> FAILURES = Collections.synchronizedList(new ArrayList<>());

    private final String name;
    private final IEventBus delegate;
    private final Map<Object, List<Consumer<? extends Event>>> byTarget = new IdentityHashMap<>();

    public GuardedBus(String name, IEventBus delegate) {
        this.name = name;
        this.delegate = delegate;
    }

    public String name() {
        return name;
    }

    public IEventBus delegate() {
        return delegate;
    }

    public static List<Failure> failures() {
        synchronized (FAILURES) {
            return List.copyOf(FAILURES);
        }
    }

    public static void clearFailures() {
        FAILURES.clear();
    }

    public static void record(String where, String listener, Event event, Throwable error) {
        FAILURES.add(new Failure(where, listener, event == null ? "-" : event.getClass().getName(), error));
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Consumer<? extends Event>> added = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = isClass ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
                if (annotation == null) {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers()) != isClass) {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + method + " to be "
                            + (isClass ? "static" : "non-static") + " when registering " + target);
                }
                added.add(addMethod(isClass ? null : target, method, annotation.priority(), annotation.receiveCanceled()));
            }
        }
        if (added.isEmpty()) {
            throw new IllegalArgumentException(type + " has no @SubscribeEvent methods, but register was called anyway.");
        }
        synchronized (byTarget) {
            byTarget.computeIfAbsent(target, key -> new ArrayList<>()).addAll(added);
        }
    }

    @SuppressWarnings("unchecked")
    private Consumer<? extends Event> addMethod(Object owner, Method method, EventPriority priority, boolean receiveCanceled) {
        Class<?>[] params = method.getParameterTypes();
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event");
        }
        method.setAccessible(true);
        Class<Event> eventType = (Class<Event>) params[0];
        String label = method.getDeclaringClass().getName() + "." + method.getName();
        Consumer<Event> consumer = event -> {
            try {
                method.invoke(owner, event);
            } catch (InvocationTargetException error) {
                record(name, label, event, error.getCause());
            } catch (IllegalAccessException error) {
                record(name, label, event, error);
            }
        };
        delegate.addListener(priority, receiveCanceled, eventType, consumer);
        return consumer;
    }

    public void addMethodListener(Method method) {
        SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
        EventPriority priority = annotation == null ? EventPriority.NORMAL : annotation.priority();
        boolean receiveCanceled = annotation != null && annotation.receiveCanceled();
        Consumer<? extends Event> added = addMethod(null, method, priority, receiveCanceled);
        synchronized (byTarget) {
            byTarget.computeIfAbsent(method.getDeclaringClass(), key -> new ArrayList<>()).add(added);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> resolve(Consumer<T> consumer) {
        Class<?> found = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        return found == TypeResolver.Unknown.class ? null : (Class<T>) found;
    }

    private <T extends Event> Consumer<T> guard(Consumer<T> consumer) {
        String type = consumer.getClass().getName();
        int cut = type.indexOf("$$Lambda");
        String label = cut < 0 ? type : type.substring(0, cut) + " (lambda listener)";
        return event -> {
            try {
                consumer.accept(event);
            } catch (RuntimeException | LinkageError | AssertionError error) {
                record(name, label, event, error);
            }
        };
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, eventType, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> consumer) {
        addListener(priority, false, eventType, consumer);
    }

    @Override
    public <T extends Event> void addListener(boolean receiveCanceled, Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, receiveCanceled, consumer);
    }

    @Override
    public <T extends Event> void addListener(boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, receiveCanceled, eventType, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        Class<T> eventType = resolve(consumer);
        if (eventType == null) {
            delegate.addListener(priority, receiveCanceled, consumer);
        } else {
            addListener(priority, receiveCanceled, eventType, consumer);
        }
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        Consumer<T> guarded = guard(consumer);
        delegate.addListener(priority, receiveCanceled, eventType, guarded);
        synchronized (byTarget) {
            byTarget.computeIfAbsent(consumer, key -> new ArrayList<>()).add(guarded);
        }
    }

    @Override
    public void unregister(Object target) {
        List<Consumer<? extends Event>> removed;
        synchronized (byTarget) {
            removed = byTarget.remove(target);
        }
        if (removed == null) {
            delegate.unregister(target);
            return;
        }
        for (Consumer<? extends Event> consumer : removed) {
            delegate.unregister(consumer);
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        return delegate.post(event);
    }

    @Override
    public <T extends Event> T post(EventPriority phase, T event) {
        return delegate.post(phase, event);
    }

    @Override
    public void start() {
        delegate.start();
    }

    public record Failure(String bus, String listener, String event, Throwable error) {
        public String firstModFrame() {
            for (StackTraceElement frame : error.getStackTrace()) {
                if (frame.getClassName().startsWith("com.alsator.")) {
                    return frame.toString();
                }
            }
            return error.getStackTrace().length > 0 ? error.getStackTrace()[0].toString() : "-";
        }

        @Override
        public String toString() {
            return "[" + bus + "] " + event + " -> " + listener + ": " + error + " at " + firstModFrame();
        }
    }
}
