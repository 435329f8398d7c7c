package com.alsator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

import standin.Loader;

/**
 * Runs a scenario with the mod's own mixin configuration woven into the project's and the stand-ins' classes by the
 * real Mixin library (a small Mixin service of its own, registered in META-INF/services, and a child-first loader).
 */
public final class MixinWeaving {

    private MixinWeaving() {
    }

    /** The scenario's answer, with the scenario and every class it reaches loaded woven. */
    @SuppressWarnings("unchecked")
    public static <T> T run(Class<? extends Supplier<T>> scenario) throws Exception {
        MixinBootstrap.init();
        // The mod's own mixin configuration, as its launcher reads it.
        Mixins.addConfiguration("create_stats.mixins.json");
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = Service.factory.createTransformer();
        URL[] roots = {scenario.getProtectionDomain().getCodeSource().getLocation(),
                Loader.class.getProtectionDomain().getCodeSource().getLocation()};
        try (Weaving loader = new Weaving(roots, transformer)) {
            return ((Supplier<T>) loader.loadClass(scenario.getName()).getConstructor().newInstance()).get();
        }
    }

    /** Child-first over the project's classes, each passed through the Mixin transformer. */
    private static final class Weaving extends URLClassLoader {
        private final IMixinTransformer transformer;

        Weaving(URL[] roots, IMixinTransformer transformer) {
            super(roots, MixinWeaving.class.getClassLoader());
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> done = findLoadedClass(name);
                if (done != null) return done;
                // Mixin classes are merged into their targets, never loaded (the stand-in loader scans every mod class).
                if (name.startsWith("com.alsator.mixin.")) throw new ClassNotFoundException(name);
                // This helper stays with the test's loader, where the Mixin service registered it.
                URL url = name.startsWith(MixinWeaving.class.getName()) ? null : findResource(name.replace('.', '/') + ".class");
                if (url == null) return super.loadClass(name, resolve);
                try (InputStream in = url.openStream()) {
                    byte[] bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }

    /** The Mixin service for these tests: class bytes from the class path, no launcher. */
    public static class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        static IMixinTransformerFactory factory;

        @Override public String getName() { return "MixinWeaving"; }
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
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return ClassLoader.getSystemResourceAsStream(name); }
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
