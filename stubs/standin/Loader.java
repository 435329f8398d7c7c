// Stands in for NeoForge's loader: starts the mod the way the host does, as a server or as a client, and reports what it registered.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class Loader {
    public static final String MOD_ID = "create_stats";
    private static final String MOD_CLASS = "com.alsator.CreateStats";
    private static final String MOD_PACKAGE = "com/alsator";
    private static final int TICKS = Integer.getInteger("standin.ticks", 5);

    private static Report started;

    private final boolean client;
    private final Dist dist;
    private final Report report;
    private IEventBus modBus;
    private ModContainer container;

    private Loader(boolean client) {
        this.client = client;
        this.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        this.report = new Report(client);
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        boolean client = args.length > 0 && args[0].equalsIgnoreCase("client");
        // NeoForge weaves the mod's mixins into the game before the mod loads: started outside the weaving loader,
        // the start runs again inside one, woven for its side.
        if (!Weaving.woven(Loader.class)) {
            Weaving.main(Loader.class.getName(), client, args);
            return;
        }
        Report report = start(client);
        report.print(System.out);
        System.out.flush();
    }

    /**
     * Starts the mod once per JVM: a second call in the same mode returns the same report, the other mode fails
     * because the host's statics (registries, game bus) are already filled.
     */
    public static synchronized Report start(boolean client) {
        if (started != null) {
            if (started.client() != client) {
                throw new IllegalStateException("Already started as " + (started.client() ? "client" : "server")
                        + "; start the other side in a separate JVM");
            }
            return started;
        }
        if (Weaving.woven(Loader.class) && Weaving.client() != client) {
            throw new IllegalStateException("This JVM's classes are woven for the " + (client ? "server" : "client")
                    + "; start the " + (client ? "client" : "server") + " in a JVM woven for it (-D" + Weaving.SIDE
                    + "=" + (client ? "client" : "server") + ", or a test class tagged \"client\")");
        }
        Loader loader = new Loader(client);
        loader.run();
        started = loader.report;
        return started;
    }

    private void run() {
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        FMLEnvironment.dist = dist;
        GuardedBus.clearFailures();
        step("bootstrap", BuiltInRegistries::bootStrap);
        report.notes.add(Weaving.woven(Loader.class)
                ? "mixins applied (" + (client ? "client" : "server") + "): " + Weaving.configs()
                : "no mixins applied: the loader was not loaded through the weaving loader (standin.Weaving)");
        step("mod list", this::fillModList);
        modBus = new GuardedBus("mod", BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build());
        container = new ModContainer(modInfo(), modBus);
        report.modBus = modBus;
        ModList.get().add(container);

        step("construct " + MOD_CLASS, this::constructMod);
        step("event bus subscribers", this::registerSubscribers);

        step("NewRegistryEvent", () -> post(modBus, new NewRegistryEvent()));
        step("RegisterEvent", this::postRegisterEvents);
        step("ModConfigEvent.Loading", () -> {
            for (ModConfig config : container.getConfigs()) {
                post(modBus, new ModConfigEvent.Loading(config));
                report.configs.add(config.getType() + " " + config.getFileName());
            }
        });
        step("RegisterDataMapTypesEvent", () -> {
            RegisterDataMapTypesEvent event = post(modBus, new RegisterDataMapTypesEvent());
            for (DataMapType<?, ?> type : event.getTypes()) {
                report.dataMaps.add(type.id() + " on " + type.registryKey().location());
            }
        });
        step("RegisterPayloadHandlersEvent", () -> {
            RegisterPayloadHandlersEvent event = post(modBus, new RegisterPayloadHandlersEvent());
            report.payloadRegistrations.addAll(event.getRegistrations());
            LocalPayloadContext.register(event.getRegistrations());
            for (PayloadRegistrar.Registration payload : event.getRegistrations()) {
                report.payloads.add(payload.type().id() + " " + payload.direction() + " (" + payload.protocol()
                        + ", version " + payload.version() + ")");
            }
        });
        step("RegisterTicketControllersEvent", () -> {
            RegisterTicketControllersEvent event = post(modBus, new RegisterTicketControllersEvent());
            for (TicketController controller : event.getControllers()) {
                report.ticketControllers.add(String.valueOf(controller.id()));
            }
        });
        step("FMLCommonSetupEvent", () -> runSetup(new FMLCommonSetupEvent()));
        step("BlockEntityTypeAddBlocksEvent", () -> {
            BlockEntityTypeAddBlocksEvent event = post(modBus, new BlockEntityTypeAddBlocksEvent());
            for (Map.Entry<?, ?> added : event.getAdded()) {
                report.notes.add("block entity type " + key(BuiltInRegistries.BLOCK_ENTITY_TYPE, added.getKey())
                        + " also valid for " + key(BuiltInRegistries.BLOCK, added.getValue()));
            }
        });
        if (client) {
            step("FMLClientSetupEvent", () -> runSetup(new FMLClientSetupEvent()));
            step("RegisterMenuScreensEvent", () -> {
                RegisterMenuScreensEvent event = post(modBus, new RegisterMenuScreensEvent());
                for (Map.Entry<MenuType<?>, ?> screen : event.getScreens().entrySet()) {
                    report.menuScreens.put(key(BuiltInRegistries.MENU, screen.getKey()), screenClass(screen.getValue()));
                }
            });
            step("RegisterKeyMappingsEvent", () -> {
                RegisterKeyMappingsEvent event = post(modBus, new RegisterKeyMappingsEvent());
                for (KeyMapping mapping : event.getMappings()) {
                    report.keyMappings.add(mapping.getName());
                }
            });
            step("RegisterGuiLayersEvent", () -> {
                RegisterGuiLayersEvent event = post(modBus, new RegisterGuiLayersEvent());
                for (RegisterGuiLayersEvent.Layer layer : event.getLayers()) {
                    report.guiLayers.add(layer.id() + " " + layer.placement() + (layer.other() == null ? "" : " " + layer.other()));
                }
            });
            step("RegisterClientExtensionsEvent", () -> post(modBus, new RegisterClientExtensionsEvent()));
            step("RegisterColorHandlersEvent.Block", () -> post(modBus, new RegisterColorHandlersEvent.Block()));
            step("RegisterColorHandlersEvent.Item", () -> post(modBus, new RegisterColorHandlersEvent.Item()));
            step("RegisterParticleProvidersEvent", () -> post(modBus, new RegisterParticleProvidersEvent()));
            step("RegisterShadersEvent", () -> post(modBus, new RegisterShadersEvent(null)));
            step("RegisterClientReloadListenersEvent", () -> post(modBus, new RegisterClientReloadListenersEvent()));
            step("ModelEvent.RegisterAdditional", () -> post(modBus, new ModelEvent.RegisterAdditional()));
            if (ModList.get().isLoaded("lambdynlights")) {
                step("LambDynamicLights initializer", this::dynamicLights);
            }
        } else {
            step("FMLDedicatedServerSetupEvent", () -> runSetup(new FMLDedicatedServerSetupEvent()));
        }
        step("FMLLoadCompleteEvent", () -> runSetup(new FMLLoadCompleteEvent()));
        step("RegisterCapabilitiesEvent", () -> {
            RegisterCapabilitiesEvent event = post(modBus, new RegisterCapabilitiesEvent());
            report.capabilities.addAll(event.getRegistered());
        });
        step("BuildCreativeModeTabContentsEvent", this::buildCreativeTabs);
        step("game tests and plugins", this::scanAnnotations);
        if (client) {
            step("ponder", this::ponder);
        }
        step("server", this::runServer);
        report.failures.addAll(GuardedBus.failures());
    }

    private void step(String name, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError | AssertionError error) {
            GuardedBus.record("loader", name, null, error);
        }
    }

    private <T extends Event> T post(IEventBus bus, T event) {
        return bus.post(event);
    }

    private void runSetup(ParallelDispatchEvent event) {
        post(modBus, event);
        for (Runnable work : event.drainWork()) {
            try {
                work.run();
            } catch (RuntimeException | LinkageError | AssertionError error) {
                GuardedBus.record("mod", "enqueued work of " + event.getClass().getSimpleName(), event, error);
            }
        }
    }

    private void fillModList() {
        for (String id : List.of("minecraft", "neoforge", "create", "ponder", "flywheel")) {
            ModList.get().add(new ModContainer(new ModInfo(id, id, "stand-in"), null));
        }
        if (client && present("mezz.jei.api.IModPlugin")) {
            ModList.get().add(new ModContainer(new ModInfo("jei", "jei", "stand-in"), null));
        }
        String extra = System.getProperty("standin.mods", "");
        for (String id : extra.split(",")) {
            if (!id.isBlank()) {
                ModList.get().add(new ModContainer(new ModInfo(id.trim(), id.trim(), "stand-in"), null));
            }
        }
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, Loader.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError error) {
            return false;
        }
    }

    private ModInfo modInfo() {
        String toml = modsToml();
        Matcher v = Pattern.compile("(?m)^version\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        Matcher n = Pattern.compile("(?m)^displayName\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        // The mod info falls back to its id and version 0.
        return new ModInfo(MOD_ID, n.find() ? n.group(1) : MOD_ID, v.find() ? v.group(1) : "0");
    }

    private static String modsToml() {
        try (InputStream in = Loader.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            return "";
        }
    }

    /** LambDynamicLights' part when it is loaded: runs the initializer the mod declares in its mods.toml. */
    private void dynamicLights() {
        Matcher declared = Pattern.compile("\"lambdynlights:initializer\"\\s*=\\s*\"([^\"]*)\"").matcher(modsToml());
        if (!declared.find()) {
            return;
        }
        Set<DynamicLightBehavior> behaviors = new LinkedHashSet<>();
        DynamicLightBehaviorManager manager = new DynamicLightBehaviorManager() {
            @Override
            public void add(DynamicLightBehavior behavior) {
                behaviors.add(behavior);
            }

            @Override
            public boolean remove(DynamicLightBehavior behavior) {
                return behaviors.remove(behavior);
            }
        };
        ItemLightSourceManager items = new ItemLightSourceManager() {
        };
        try {
            ((DynamicLightsInitializer) Class.forName(declared.group(1)).getConstructor().newInstance())
                    .onInitializeDynamicLights(new DynamicLightsContext() {
                        @Override
                        public ItemLightSourceManager itemLightSourceManager() {
                            return items;
                        }

                        @Override
                        public DynamicLightBehaviorManager dynamicLightBehaviorManager() {
                            return manager;
                        }
                    });
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("LambDynamicLights initializer " + declared.group(1), error);
        }
        report.notes.add("LambDynamicLights initializer " + declared.group(1) + " run");
    }

    private void constructMod() {
        Class<?> modClass;
        try {
            modClass = Class.forName(MOD_CLASS);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("Mod class " + MOD_CLASS + " is not on the classpath", error);
        }
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null || !mod.value().equals(MOD_ID)) {
            report.notes.add(MOD_CLASS + " has no @Mod(\"" + MOD_ID + "\")");
        }
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException(MOD_CLASS + " must have exactly one public constructor, has " + constructors.length);
        }
        Constructor<?> constructor = constructors[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (types[i] == ModContainer.class) {
                args[i] = container;
            } else if (types[i] == Dist.class) {
                args[i] = dist;
            } else {
                throw new IllegalStateException("Unsupported mod constructor argument " + types[i]);
            }
        }
        try {
            constructor.newInstance(args);
        } catch (ReflectiveOperationException error) {
            Throwable cause = error.getCause() == null ? error : error.getCause();
            GuardedBus.record("loader", "new " + modClass.getSimpleName(), null, cause);
        }
    }

    private void registerSubscribers() {
        for (String name : modClassNames()) {
            Class<?> type;
            EventBusSubscriber subscriber;
            try {
                type = Class.forName(name, false, Loader.class.getClassLoader());
                subscriber = type.getAnnotation(EventBusSubscriber.class);
            } catch (ClassNotFoundException | LinkageError error) {
                continue;
            }
            if (subscriber == null) {
                continue;
            }
            if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(MOD_ID)) {
                continue;
            }
            if (!Arrays.asList(subscriber.value()).contains(dist)) {
                report.subscribersSkipped.add(type.getName());
                continue;
            }
            registerSubscriber(type);
        }
    }

    private void registerSubscriber(Class<?> type) {
        Set<String> buses = new TreeSet<>();
        Method[] methods;
        try {
            methods = type.getDeclaredMethods();
        } catch (LinkageError error) {
            GuardedBus.record("loader", "subscriber " + type.getName(), null, error);
            return;
        }
        for (Method method : methods) {
            if (method.getAnnotation(SubscribeEvent.class) == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers())) {
                GuardedBus.record("loader", type.getName() + "." + method.getName(), null,
                        new IllegalArgumentException("@EventBusSubscriber method is not static"));
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                GuardedBus.record("loader", type.getName() + "." + method.getName(), null,
                        new IllegalArgumentException("@SubscribeEvent method does not take exactly one Event"));
                continue;
            }
            boolean modEvent = IModBusEvent.class.isAssignableFrom(params[0]);
            GuardedBus bus = (GuardedBus) (modEvent ? modBus : NeoForge.EVENT_BUS);
            try {
                bus.addMethodListener(method);
                buses.add(bus.name());
            } catch (RuntimeException error) {
                GuardedBus.record("loader", type.getName() + "." + method.getName(), null, error);
            }
        }
        report.subscribers.add(type.getName() + " " + buses);
    }

    private List<String> modClassNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = Loader.class.getClassLoader().getResources(MOD_PACKAGE);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path dir = Paths.get(root.toURI());
                    Path base = dir;
                    for (int i = 0; i < MOD_PACKAGE.split("/").length; i++) {
                        base = base.getParent();
                    }
                    Path top = base;
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(p -> p.toString().endsWith(".class"))
                                .forEach(p -> names.add(className(top.relativize(p).toString())));
                    }
                } else if (root.getProtocol().equals("jar")) {
                    String file = root.getPath().substring(5, root.getPath().indexOf('!'));
                    try (JarFile jar = new JarFile(Paths.get(new URL("file:" + file).toURI()).toFile())) {
                        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                            String entry = entries.nextElement().getName();
                            if (entry.startsWith(MOD_PACKAGE + "/") && entry.endsWith(".class")) {
                                names.add(className(entry));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException error) {
            GuardedBus.record("loader", "scan " + MOD_PACKAGE, null, new IllegalStateException(error));
        }
        // As NeoForge, the scan leaves the mixin classes unloaded: they are woven into their targets.
        names.removeIf(Weaving::inMixinPackage);
        return new ArrayList<>(names);
    }

    private static String className(String path) {
        return path.replace('\\', '/').replace(".class", "").replace('/', '.');
    }

    @SuppressWarnings("unchecked")
    private void postRegisterEvents() {
        Set<ResourceKey<? extends Registry<?>>> done = new LinkedHashSet<>();
        List<ResourceKey<? extends Registry<?>>> todo = new ArrayList<>();
        for (Registry<?> registry : List.copyOf(toList(BuiltInRegistries.REGISTRY))) {
            todo.add((ResourceKey<? extends Registry<?>>) (ResourceKey<?>) registry.key());
        }
        while (!todo.isEmpty()) {
            ResourceKey<? extends Registry<?>> key = todo.remove(0);
            if (!done.add(key)) {
                continue;
            }
            RegisterEvent event = post(modBus, new RegisterEvent(key));
            if (!event.getRegistered().isEmpty()) {
                List<String> ids = report.registries.computeIfAbsent(key.location().toString(), k -> new ArrayList<>());
                for (ResourceLocation id : event.getRegistered()) {
                    ids.add(id.toString());
                }
            }
            for (ResourceKey<? extends Registry<?>> other : event.getRequestedOtherKeys()) {
                if (!done.contains(other) && !todo.contains(other)) {
                    todo.add(other);
                }
            }
        }
    }

    private static <T> List<T> toList(Iterable<T> iterable) {
        List<T> list = new ArrayList<>();
        iterable.forEach(list::add);
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String key(Registry registry, Object value) {
        try {
            ResourceLocation id = registry.getKey(value);
            return id == null ? String.valueOf(value) : id.toString();
        } catch (RuntimeException error) {
            return String.valueOf(value);
        }
    }

    private static String screenClass(Object constructor) {
        for (Class<?> face : constructor.getClass().getInterfaces()) {
            for (Method method : face.getMethods()) {
                if (!Modifier.isAbstract(method.getModifiers())) {
                    continue;
                }
                try {
                    Object screen = method.invoke(constructor, new Object[method.getParameterCount()]);
                    return screen == null ? lambdaOwner(constructor) : screen.getClass().getName();
                } catch (java.lang.reflect.InvocationTargetException error) {
                    String outermost = null;
                    for (StackTraceElement frame : error.getCause().getStackTrace()) {
                        if (frame.getMethodName().equals("<init>") && frame.getClassName().startsWith("com.alsator.")) {
                            outermost = frame.getClassName();
                        }
                    }
                    if (outermost != null) {
                        return outermost;
                    }
                } catch (ReflectiveOperationException | IllegalArgumentException | LinkageError ignored) {
                    // Fall back to the class that registered it.
                }
            }
        }
        return "screen registered by " + lambdaOwner(constructor);
    }

    private static String lambdaOwner(Object lambda) {
        String name = lambda.getClass().getName();
        int cut = name.indexOf("$$Lambda");
        return cut < 0 ? name : name.substring(0, cut);
    }

    private void buildCreativeTabs() {
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            BuildCreativeModeTabContentsEvent event = post(modBus,
                    new BuildCreativeModeTabContentsEvent(tab.getValue(), tab.getKey()));
            if (!event.getEntries().isEmpty()) {
                report.notes.add("creative tab " + tab.getKey().location() + " got " + event.getEntries().size()
                        + " extra stacks from listeners");
            }
        }
    }

    private void ponder() {
        try {
            Class<?> index = Class.forName("net.createmod.ponder.foundation.PonderIndex");
            index.getMethod("registerAll").invoke(null);
            Object plugins = index.getMethod("getPlugins").invoke(null);
            if (plugins instanceof Collection<?> list) {
                for (Object plugin : list) {
                    report.ponder.add("plugin " + plugin.getClass().getName());
                }
            }
            Object tags = index.getMethod("getTags").invoke(null);
            if (tags instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> tag : map.entrySet()) {
                    report.ponder.add("tag " + tag.getKey() + " " + tag.getValue());
                }
            }
            Object scenes = index.getMethod("getSceneRegistry").invoke(null);
            Object entries = scenes.getClass().getMethod("getRegisteredEntries").invoke(scenes);
            if (entries instanceof Collection<?> list) {
                for (Object entry : list) {
                    if (entry instanceof Map.Entry<?, ?> scene) {
                        report.ponder.add("scene for " + scene.getKey() + ": " + describeScene(scene.getValue()));
                    }
                }
            }
        } catch (ReflectiveOperationException error) {
            Throwable cause = error.getCause() == null ? error : error.getCause();
            GuardedBus.record("loader", "ponder", null, cause);
        }
    }

    private void jei() {
        List<Object> stacks = new ArrayList<>();
        for (net.minecraft.world.item.Item item : toList(BuiltInRegistries.ITEM)) {
            stacks.add(new net.minecraft.world.item.ItemStack(item));
        }
        try {
            Class<?> pluginType = Class.forName("mezz.jei.api.IModPlugin");
            Class<?> runner = Class.forName("mezz.jei.api.JeiPluginRunner");
            Method run = runner.getMethod("run", pluginType, Collection.class);
            Method recipeType = Class.forName("mezz.jei.api.recipe.category.IRecipeCategory").getMethod("getRecipeType");
            for (String name : report.jeiPluginClasses) {
                try {
                    Object plugin = Class.forName(name).getConstructor().newInstance();
                    Object result = run.invoke(null, plugin, stacks);
                    Object categories = runner.getMethod("getCategories").invoke(result);
                    Object recipes = runner.getMethod("getRecipes").invoke(result);
                    if (categories instanceof Collection<?> list) {
                        for (Object category : list) {
                            Object type = recipeType.invoke(category);
                            int count = recipes instanceof Map<?, ?> map && map.get(type) instanceof Collection<?> r ? r.size() : 0;
                            report.jeiCategories.add(describeRecipeType(type) + " (" + category.getClass().getName()
                                    + ", " + count + " recipes)");
                        }
                    }
                } catch (ReflectiveOperationException error) {
                    Throwable cause = error.getCause() == null ? error : error.getCause();
                    GuardedBus.record("loader", "JEI plugin " + name, null, cause);
                }
            }
        } catch (ReflectiveOperationException error) {
            report.notes.add("JEI stand-in has no plugin runner: " + error);
        }
    }

    private static String describeRecipeType(Object type) {
        for (String getter : List.of("getUid", "uid")) {
            try {
                return String.valueOf(type.getClass().getMethod(getter).invoke(type));
            } catch (ReflectiveOperationException ignored) {
                // Try the next name.
            }
        }
        return String.valueOf(type);
    }

    private static String describeScene(Object entry) {
        for (String getter : List.of("getSchematicLocation", "schematicLocation", "getSceneId")) {
            try {
                return String.valueOf(entry.getClass().getMethod(getter).invoke(entry));
            } catch (ReflectiveOperationException ignored) {
                // Try the next name.
            }
        }
        return String.valueOf(entry);
    }

    @SuppressWarnings("unchecked")
    private void scanAnnotations() {
        Class<? extends Annotation> holder = annotation("net.neoforged.neoforge.gametest.GameTestHolder");
        Class<? extends Annotation> gameTest = annotation("net.minecraft.gametest.framework.GameTest");
        Class<? extends Annotation> jeiPlugin = annotation("mezz.jei.api.JeiPlugin");
        for (String name : modClassNames()) {
            Class<?> type;
            try {
                type = Class.forName(name, false, Loader.class.getClassLoader());
                if (jeiPlugin != null && type.getAnnotation(jeiPlugin) != null) {
                    report.plugins.add("JEI plugin " + type.getName());
                    report.jeiPluginClasses.add(type.getName());
                }
                if (holder == null || type.getAnnotation(holder) == null) {
                    continue;
                }
                int count = 0;
                for (Method method : type.getDeclaredMethods()) {
                    if (gameTest != null && method.getAnnotation(gameTest) != null) {
                        count++;
                    }
                }
                report.gameTests.add(type.getName() + " " + count);
            } catch (ClassNotFoundException | LinkageError error) {
                report.notes.add("class " + name + " could not be read: " + error);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Annotation> annotation(String name) {
        try {
            return (Class<? extends Annotation>) Class.forName(name);
        } catch (ClassNotFoundException error) {
            return null;
        }
    }

    private void runServer() {
        MinecraftServer server = new MinecraftServer();
        step("tags", this::loadTags);
        step("recipes", () -> loadRecipes(server));
        step("advancements", () -> loadAdvancements(server));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        IEventBus game = NeoForge.EVENT_BUS;
        step("ServerAboutToStartEvent", () -> post(game, new ServerAboutToStartEvent(server)));

        Commands commands = server.getCommands();
        CommandDispatcher<CommandSourceStack> dispatcher = commands.getDispatcher();
        step("RegisterCommandsEvent", () -> post(game,
                new RegisterCommandsEvent(dispatcher, Commands.CommandSelection.DEDICATED, null)));
        for (CommandNode<CommandSourceStack> node : dispatcher.getRoot().getChildren()) {
            report.commands.add(describe(node, "/"));
        }
        step("PermissionGatherEvent.Nodes", () -> {
            PermissionGatherEvent.Nodes event = post(game, new PermissionGatherEvent.Nodes());
            for (PermissionNode<?> node : event.getNodes()) {
                report.permissions.add(node.getNodeName());
            }
        });
        step("ServerStartingEvent", () -> post(game, new ServerStartingEvent(server)));

        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        server.addLevel(new ServerLevel(server, Level.NETHER));
        server.addLevel(new ServerLevel(server, Level.END));
        report.level = level;
        report.server = server;
        step("LevelEvent.Load", () -> post(game, new LevelEvent.Load(level)));
        step("ServerStartedEvent", () -> post(game, new ServerStartedEvent(server)));
        if (client) {
            step("client join", () -> joinClient(server, level));
            if (ModList.get().isLoaded("jei")) {
                step("jei", this::jei);
            }
        }
        BooleanSupplier haveTime = () -> true;
        for (int tick = 0; tick < TICKS; tick++) {
            step("server tick", () -> server.tickServer(haveTime));
            if (client) {
                step("client tick", () -> Minecraft.getInstance().tick());
            }
            report.ticks++;
        }
        step("ServerStoppingEvent", () -> post(game, new ServerStoppingEvent(server)));
        for (ServerLevel each : server.getAllLevels()) {
            step("LevelEvent.Unload", () -> post(game, new LevelEvent.Unload(each)));
        }
        step("ServerStoppedEvent", () -> post(game, new ServerStoppedEvent(server)));
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /**
     * The client's part of joining the server's level, as the host's login does: the server places a player for
     * it, and the client gets the server's recipes, its level, the local player and the game mode that sends the
     * player's menu clicks to the server.
     */
    private void joinClient(MinecraftServer server, ServerLevel level) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Dev");
        ServerPlayer onServer = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        ServerGamePacketListenerImpl serverConnection = new ServerGamePacketListenerImpl(server, onServer);
        server.getPlayerList().placeNewPlayer(onServer);
        ClientPacketListener connection = new ClientPacketListener(serverConnection);
        connection.getRecipeManager().replaceRecipes(server.getRecipeManager().getRecipes());
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(connection);
        connection.setLevel(mc.level);
        mc.setConnection(connection);
        mc.player = new LocalPlayer(mc, mc.level, connection, profile);
        mc.player.setPos(onServer.getX(), onServer.getY(), onServer.getZ());
        mc.level.addEntity(mc.player);
        mc.gameMode = new MultiPlayerGameMode(mc, connection);
        report.notes.add("client joined " + level.dimension().location() + " as " + profile.getName());
    }

    /**
     * Binds the block, item and fluid tags of data/<namespace>/tags/<block|item|fluid>/**.json on the class path into
     * BuiltInRegistries, as the host does from its data packs: a tag's files add up, entries name ids (or {"id": ...})
     * and #other:tags, and ids not registered here are skipped.
     */
    private void loadTags() {
        Map<String, Map<ResourceLocation, List<String>>> files = new LinkedHashMap<>();
        readData("tags", (id, json) -> {
            int slash = id.getPath().indexOf('/');
            List<String> entries = files.computeIfAbsent(id.getPath().substring(0, slash), kind -> new LinkedHashMap<>())
                    .computeIfAbsent(id.withPath(id.getPath().substring(slash + 1)), tag -> new ArrayList<>());
            json.getAsJsonArray("values").forEach(entry -> entries.add(entry.isJsonObject()
                    ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString()));
        });
        bindTags(BuiltInRegistries.BLOCK, files.getOrDefault("block", Map.of()));
        bindTags(BuiltInRegistries.ITEM, files.getOrDefault("item", Map.of()));
        bindTags(BuiltInRegistries.FLUID, files.getOrDefault("fluid", Map.of()));
        report.notes.add("tags loaded: " + files.values().stream().mapToInt(Map::size).sum());
    }

    private static <T> void bindTags(Registry<T> registry, Map<ResourceLocation, List<String>> files) {
        Map<net.minecraft.tags.TagKey<T>, List<net.minecraft.core.Holder<T>>> tags = new LinkedHashMap<>();
        for (ResourceLocation tag : files.keySet()) {
            tags.put(net.minecraft.tags.TagKey.create(registry.key(), tag), List.copyOf(members(registry, files, tag)));
        }
        registry.bindTags(tags);
    }

    private static <T> Set<net.minecraft.core.Holder<T>> members(Registry<T> registry,
                                                                 Map<ResourceLocation, List<String>> files, ResourceLocation tag) {
        Set<net.minecraft.core.Holder<T>> members = new LinkedHashSet<>();
        for (String entry : files.getOrDefault(tag, List.of())) {
            if (entry.startsWith("#")) {
                members.addAll(members(registry, files, ResourceLocation.parse(entry.substring(1))));
            } else {
                registry.getHolder(ResourceLocation.parse(entry)).ifPresent(members::add);
            }
        }
        return members;
    }

    /**
     * Fills the server's recipe manager from data/<namespace>/recipe/**.json on the class path, each file read
     * through the codec of the serializer its "type" names; a type with no registered serializer is left out.
     */
    private void loadRecipes(MinecraftServer server) {
        List<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes = new ArrayList<>();
        int[] skipped = {0};
        readData("recipe", (id, json) -> {
            net.minecraft.world.item.crafting.RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER
                    .get(ResourceLocation.parse(json.get("type").getAsString()));
            if (serializer == null) {
                skipped[0]++;
                return;
            }
            var parsed = serializer.codec().codec().parse(com.mojang.serialization.JsonOps.INSTANCE, json);
            parsed.error().ifPresent(error -> report.notes.add("recipe " + id + " not read: " + error.message()));
            parsed.result().ifPresent(recipe -> recipes.add(new net.minecraft.world.item.crafting.RecipeHolder<>(id, recipe)));
        });
        server.getRecipeManager().replaceRecipes(recipes);
        report.notes.add("recipes loaded: " + recipes.size() + ", of types with no serializer here: " + skipped[0]);
    }

    /**
     * Fills the server's advancement list from data/<namespace>/advancement/**.json on the class path: each file's
     * parent, criteria names and requirements (all criteria when the file names none); display and rewards are
     * not read.
     */
    private void loadAdvancements(MinecraftServer server) {
        int[] loaded = {0};
        readData("advancement", (id, json) -> {
            List<List<String>> groups = new ArrayList<>();
            if (json.has("requirements")) {
                for (com.google.gson.JsonElement group : json.getAsJsonArray("requirements")) {
                    List<String> names = new ArrayList<>();
                    group.getAsJsonArray().forEach(name -> names.add(name.getAsString()));
                    groups.add(List.copyOf(names));
                }
            }
            Set<String> criteria = json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : Set.of();
            net.minecraft.advancements.AdvancementRequirements requirements = json.has("requirements")
                    ? new net.minecraft.advancements.AdvancementRequirements(List.copyOf(groups))
                    : net.minecraft.advancements.AdvancementRequirements.allOf(criteria);
            java.util.Optional<ResourceLocation> parent = json.has("parent")
                    ? java.util.Optional.of(ResourceLocation.parse(json.get("parent").getAsString()))
                    : java.util.Optional.empty();
            server.getAdvancements().add(new net.minecraft.advancements.AdvancementHolder(id,
                    new net.minecraft.advancements.Advancement(parent, requirements)));
            loaded[0]++;
        });
        report.notes.add("advancements loaded: " + loaded[0]);
    }

    /** Hands each data/<namespace>/<folder>/**.json on the class path to the reader, with its id. */
    private static void readData(String folder,
                                 java.util.function.BiConsumer<ResourceLocation, com.google.gson.JsonObject> reader) {
        try {
            Enumeration<URL> roots = Loader.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                java.net.URI uri = roots.nextElement().toURI();
                java.nio.file.FileSystem jar = uri.getScheme().equals("jar")
                        ? java.nio.file.FileSystems.newFileSystem(uri, Map.of()) : null;
                Path data = jar == null ? Paths.get(uri) : jar.getPath("/data");
                try (Stream<Path> walk = Files.walk(data)) {
                    for (Path file : walk.filter(p -> p.toString().endsWith(".json")).toList()) {
                        Path rel = data.relativize(file);
                        if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals(folder)) {
                            continue;
                        }
                        String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        reader.accept(ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(),
                                path.substring(0, path.length() - ".json".length())),
                                com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                    }
                } finally {
                    if (jar != null) {
                        jar.close();
                    }
                }
            }
        } catch (IOException | URISyntaxException error) {
            throw new IllegalStateException(folder + " files could not be read", error);
        }
    }

    private static String describe(CommandNode<CommandSourceStack> node, String prefix) {
        StringBuilder line = new StringBuilder(prefix + node.getName());
        List<String> children = new ArrayList<>();
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            children.add(child.getName());
        }
        if (!children.isEmpty()) {
            line.append(" ").append(children);
        }
        return line.toString();
    }

    public static final class Report {
        private final boolean client;
        public final Map<String, List<String>> registries = new LinkedHashMap<>();
        public final List<String> configs = new ArrayList<>();
        public final List<String> dataMaps = new ArrayList<>();
        public final List<String> payloads = new ArrayList<>();
        public final List<PayloadRegistrar.Registration> payloadRegistrations = new ArrayList<>();
        public final List<String> ticketControllers = new ArrayList<>();
        public final Map<String, String> menuScreens = new LinkedHashMap<>();
        public final List<String> keyMappings = new ArrayList<>();
        public final List<String> guiLayers = new ArrayList<>();
        public final List<String> capabilities = new ArrayList<>();
        public final List<String> ponder = new ArrayList<>();
        public final List<String> plugins = new ArrayList<>();
        public final List<String> jeiPluginClasses = new ArrayList<>();
        public final List<String> jeiCategories = new ArrayList<>();
        public final List<String> gameTests = new ArrayList<>();
        public final List<String> commands = new ArrayList<>();
        public final List<String> permissions = new ArrayList<>();
        public final List<String> subscribers = new ArrayList<>();
        public final List<String> subscribersSkipped = new ArrayList<>();
        public final List<String> notes = new ArrayList<>();
        public final List<GuardedBus.Failure> failures = new ArrayList<>();
        public int ticks;
        public IEventBus modBus;
        public ServerLevel level;
        public MinecraftServer server;

        Report(boolean client) {
            this.client = client;
        }

        public boolean client() {
            return client;
        }

        public List<String> ids(String registry) {
            return registries.getOrDefault(registry, List.of());
        }

        public void print(PrintStream out) {
            out.println("== create_stats started as " + (client ? "client" : "server"));
            for (Map.Entry<String, List<String>> registry : registries.entrySet()) {
                section(out, "registry " + registry.getKey(), registry.getValue());
            }
            section(out, "configs", configs);
            section(out, "data maps", dataMaps);
            section(out, "payloads", payloads);
            section(out, "chunk ticket controllers", ticketControllers);
            List<String> menus = new ArrayList<>();
            menuScreens.forEach((menu, screen) -> menus.add(menu + " -> " + screen));
            section(out, "menu screens", menus);
            section(out, "key mappings", keyMappings);
            section(out, "gui layers", guiLayers);
            section(out, "capabilities", capabilities);
            section(out, "ponder", ponder);
            section(out, "plugins", plugins);
            section(out, "JEI categories", jeiCategories);
            section(out, "game tests (class, @GameTest methods)", gameTests);
            section(out, "commands", commands);
            section(out, "permission nodes", permissions);
            section(out, "event bus subscribers", subscribers);
            section(out, "subscribers left out on this side", subscribersSkipped);
            section(out, "notes", notes);
            out.println("== server ticks run: " + ticks);
            List<String> failed = new ArrayList<>();
            for (GuardedBus.Failure failure : failures) {
                failed.add(failure.toString());
            }
            section(out, "listeners that threw", failed);
        }

        private static void section(PrintStream out, String title, Collection<String> lines) {
            out.println("== " + title + " (" + lines.size() + ")");
            for (String line : lines) {
                out.println("  " + line);
            }
        }
    }
}
