// Stands in for NeoForge's mixin launch (FML's transforming class loader and its Mixin service): weaves the mixin configurations the mod declares into the classes it loads.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Child-first over the classes found in directories (the mod's, the stand-ins', the tests'), each passed through the
 * real Mixin transformer with the configurations of the mod's {@code [[mixins]]}; library jars and this class come
 * from the parent. The side ({@value #SIDE}: client or server) is fixed for the JVM when the first class is woven,
 * as NeoForge fixes the dist at launch. The tests run with it as the system class loader
 * ({@code -Djava.system.class.loader=standin.Weaving}).
 */
public final class Weaving extends ClassLoader {
    public static final String SIDE = "standin.side";

    private static IMixinTransformer transformer;
    private static boolean clientSide;
    private static List<String> configs = List.of();
    private static final List<String> MIXIN_PACKAGES = new ArrayList<>();
    private static final List<Config> CONFIGS = new ArrayList<>();
    /** The classes the woven mixins target, known once Mixin has prepared its configs (at the first class woven). */
    private static Set<String> targets;

    public Weaving(ClassLoader parent) {
        super(parent);
    }

    /** Runs the named class's main inside a new weaving loader, woven for the side asked for. */
    public static void main(String className, boolean client, String[] args) throws ReflectiveOperationException {
        System.setProperty(SIDE, client ? "client" : "server");
        Weaving loader = new Weaving(Weaving.class.getClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            loader.loadClass(className).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException error) {
            if (error.getCause() instanceof RuntimeException cause) throw cause;
            if (error.getCause() instanceof Error cause) throw cause;
            throw error;
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    /** Whether the type was loaded woven. */
    public static boolean woven(Class<?> type) {
        return type.getClassLoader() instanceof Weaving;
    }

    /** Whether this JVM's classes are woven for the client. */
    public static boolean client() {
        return clientSide;
    }

    /** The mixin configurations woven in. */
    public static List<String> configs() {
        return configs;
    }

    /** Whether the class is in a package a woven mixin configuration owns: merged into its targets, never loaded. */
    public static boolean inMixinPackage(String className) {
        return MIXIN_PACKAGES.stream().anyMatch(className::startsWith);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> done = findLoadedClass(name);
            if (done != null) {
                return done;
            }
            URL url = name.startsWith(Weaving.class.getName()) ? null
                    : getParent().getResource(name.replace('.', '/') + ".class");
            if (url == null || !url.getProtocol().equals("file")) {
                return super.loadClass(name, resolve);
            }
            byte[] bytes;
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
                // Only the mixins' targets and the mixin packages have anything to weave: the rest skip Mixin's reading.
                if (targets == null || targets.contains(name) || inMixinPackage(name)) {
                    bytes = transformer().transformClassBytes(name, name, bytes);
                    targets = targets != null ? targets : targets();
                }
            } catch (IOException error) {
                throw new ClassNotFoundException(name, error);
            } catch (IllegalClassLoadError error) {
                // A mixin class is merged into its target, never loaded (Mixin lets its accessor interfaces load).
                throw new ClassNotFoundException(name, error);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            clientSide = System.getProperty(SIDE, "server").equalsIgnoreCase("client");
            MixinBootstrap.init();
            configs = declaredConfigs();
            configs.forEach(Mixins::addConfiguration);
            for (Config config : Mixins.getConfigs()) {
                MIXIN_PACKAGES.add(config.getConfig().getMixinPackage());
                CONFIGS.add(config);
            }
            try {
                Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                phase.setAccessible(true);
                phase.invoke(null, MixinEnvironment.Phase.INIT);
                phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Mixin's environment did not reach its default phase", error);
            }
            transformer = Service.factory.createTransformer();
        }
        return transformer;
    }

    private static Set<String> targets() {
        Set<String> all = new HashSet<>();
        CONFIGS.forEach(config -> all.addAll(config.getConfig().getTargets()));
        return all;
    }

    /** The {@code [[mixins]]} configs of the mod's neoforge.mods.toml, as NeoForge reads them. */
    private static List<String> declaredConfigs() {
        List<String> found = new ArrayList<>();
        try (InputStream in = Weaving.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            String toml = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher config = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            while (config.find()) {
                found.add(config.group(1));
            }
        } catch (IOException error) {
            throw new IllegalStateException("neoforge.mods.toml could not be read", error);
        }
        return List.copyOf(found);
    }

    /** The Mixin service: class bytes from the class path, the side fixed for the JVM, no launcher. */
    public static class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        static IMixinTransformerFactory factory;

        @Override public String getName() { return "standin"; }
        @Override public boolean isValid() { return true; }
        @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_22; }

        @Override
        public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory f) factory = f;
            super.offer(internal);
        }

        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(Side.class.getName()); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return Weaving.class.getClassLoader().getResourceAsStream(name); }
        @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name); }
        @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, getClass().getClassLoader()); }
        @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }
        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(node, flags);
                return node;
            }
        }
    }

    /** Tells Mixin the side, which decides whether a config's client mixins apply. */
    public static class Side extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override public void init() { }
        @Override public String getSideName() { return clientSide ? "CLIENT" : "SERVER"; }
        @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    }

    /** Mixin's global properties, held in a map. */
    public static class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        record Key(String name) implements IPropertyKey {}

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name(), value); }
        @Override public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
        @Override public String getPropertyString(IPropertyKey key, String fallback) { Object v = values.get(((Key) key).name()); return v == null ? fallback : v.toString(); }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T fallback) {
            return (T) values.getOrDefault(((Key) key).name(), fallback);
        }
    }
}
