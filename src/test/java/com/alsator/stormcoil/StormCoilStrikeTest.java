package com.alsator.stormcoil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsator.blockentity.StormCoilBE;
import com.alsator.registry.ModBlocks;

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

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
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

/** Issue 14: a strike routed through ServerLevelStormCoilMixin, woven into ServerLevel by the Mixin library, finds the coil through StormCoilIndex. */
class StormCoilStrikeTest {

    @Test
    void aStrikeNearABuiltCoilGoesToItsCrownUnlessARodIsNearer() throws Exception {
        MixinBootstrap.init();
        // The mod's own mixin configuration, as its launcher reads it.
        Mixins.addConfiguration("create_stats.mixins.json");
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = Service.factory.createTransformer();
        URL[] roots = {StormCoilStrikeTest.class.getProtectionDomain().getCodeSource().getLocation(),
                Loader.class.getProtectionDomain().getCodeSource().getLocation()};
        try (Weaving loader = new Weaving(roots, transformer)) {
            @SuppressWarnings("unchecked")
            long[] seen = ((Supplier<long[]>) loader.loadClass(Scenario.class.getName()).getConstructor().newInstance()).get();
            BlockPos strike = BlockPos.of(seen[0]);
            BlockPos crown = BlockPos.of(seen[1]);
            assertEquals(strike, BlockPos.of(seen[2]), "no coil, no rod: vanilla's answer stands");
            assertEquals(crown.above(), BlockPos.of(seen[3]), "the built coil takes the strike, one above its crown");
            assertEquals(strike.above(), BlockPos.of(seen[4]), "a rod under the strike is nearer than the crown and keeps it");
        }
    }

    /** Runs inside the weaving loader: the mod started, a coil built in the level, strikes asked for. */
    public static class Scenario implements Supplier<long[]> {
        @Override
        public long[] get() {
            Loader.Report report = Loader.start(false);
            ServerLevel level = report.level;
            BlockPos base = new BlockPos(40, 64, 40);
            BlockPos strike = base.offset(3, 0, 1);
            long noCoil = level.findLightningTargetAround(strike).asLong();
            level.setBlock(base, ModBlocks.STORM_COIL.get().defaultBlockState(), Block.UPDATE_ALL);
            for (int i = 0; i < 5; i++) report.server.tickServer(() -> true);
            BlockPos crown = ((StormCoilBE) level.getBlockEntity(base)).crown();
            long coil = level.findLightningTargetAround(strike).asLong();
            level.setBlock(strike, Blocks.LIGHTNING_ROD.defaultBlockState(), Block.UPDATE_ALL);
            return new long[] {strike.asLong(), crown.asLong(), noCoil, coil, level.findLightningTargetAround(strike).asLong()};
        }
    }

    /** Child-first over the project's classes, each passed through the Mixin transformer. */
    static final class Weaving extends URLClassLoader {
        private final IMixinTransformer transformer;

        Weaving(URL[] roots, IMixinTransformer transformer) {
            super(roots, StormCoilStrikeTest.class.getClassLoader());
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> done = findLoadedClass(name);
                if (done != null) return done;
                // Mixin classes are merged into their targets, never loaded (the stand-in loader scans every mod class).
                if (name.startsWith("com.alsator.mixin.")) throw new ClassNotFoundException(name);
                boolean host = name.startsWith(StormCoilStrikeTest.class.getName()) && !name.equals(Scenario.class.getName());
                URL url = host ? null : findResource(name.replace('.', '/') + ".class");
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

    /** The Mixin service for this test: class bytes from the class path, no launcher. */
    public static class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        static IMixinTransformerFactory factory;

        @Override public String getName() { return "StormCoilStrikeTest"; }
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
