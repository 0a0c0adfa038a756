// Stand-in for FML's mod loading: constructs each @Mod class with a new mod bus and registers its subscribers.
package net.neoforged.fml.loading;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModLoader {
    /** One process plays both sides, as single-player does, so the physical side is the client. */
    public static final Dist DIST = Dist.CLIENT;

    /** A constructed mod: its id, its bus, the instance of its @Mod class and the subscriber classes registered. */
    public record LoadedMod(String modId, IEventBus modBus, Object instance, List<Class<?>> subscribers,
                            int registryEntries) {
    }

    private ModLoader() {
    }

    /**
     * Constructs the mod as FML does: a new mod bus, the @Mod class's constructor (taking the bus, or nothing),
     * the @EventBusSubscriber classes for this side, then the deferred registers' entries added to their
     * registries (NeoForge's RegisterEvent).
     */
    public static LoadedMod load(ModDiscoverer.ModInfo info, ClassLoader loader) {
        IEventBus modBus = BusBuilder.builder().build();
        Object instance;
        try {
            Class<?> modClass = Class.forName(info.modClass(), true, loader);
            instance = construct(modClass, modBus);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Mod class " + info.modClass() + " not found", e);
        }
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : info.subscriberClasses()) {
            try {
                Class<?> subscriber = Class.forName(name, true, loader);
                if (registerSubscriber(subscriber, modBus)) {
                    subscribers.add(subscriber);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Subscriber class " + name + " not found", e);
            }
        }
        int entries = DeferredRegister.registerEntries(modBus);
        return new LoadedMod(info.modId(), modBus, instance, List.copyOf(subscribers), entries);
    }

    private static Object construct(Class<?> modClass, IEventBus modBus) {
        try {
            for (Constructor<?> constructor : modClass.getDeclaredConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 1 && parameters[0] == IEventBus.class) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(modBus);
                }
            }
            Constructor<?> plain = modClass.getDeclaredConstructor();
            plain.setAccessible(true);
            return plain.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    /**
     * Registers the class's static @SubscribeEvent methods when the annotation names this side: each on the mod
     * bus when its event is a mod-bus event (IModBusEvent), otherwise on NeoForge.EVENT_BUS, as NeoForge does.
     */
    static boolean registerSubscriber(Class<?> subscriber, IEventBus modBus) {
        EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
        if (annotation == null || !Arrays.asList(annotation.value()).contains(DIST)) {
            return false;
        }
        for (Method method : subscriber.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException("@SubscribeEvent method " + method
                        + " of an @EventBusSubscriber class must be static and take one event");
            }
            addListener(method, subscribe, IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0])
                    ? modBus : NeoForge.EVENT_BUS);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addListener(Method method, SubscribeEvent subscribe, IEventBus bus) {
        Class<T> eventType = (Class<T>) method.getParameterTypes()[0];
        MethodHandle handle;
        try {
            method.setAccessible(true);
            handle = MethodHandles.lookup().unreflect(method);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access " + method, e);
        }
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
            try {
                handle.invoke(event);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
