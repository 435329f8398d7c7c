/*
 * Reads ammeter and voltmeter blocks from the electroenergetics namespace through reflection, so
 * no compile-time link to that mod is needed. getSourceType maps a block's registry path to a
 * source label. readSource turns the meter's public fields into a single current or voltage
 * sample, and emitAutoData pushes that sample to a receiver. Field and method lookups are cached
 * per block-entity class in ACCESSORS, so each class is searched only once. Any reflective failure
 * or non-finite result yields null instead of an exception.
 */
package com.alsator.compat;

import com.alsator.blockentity.IAutoDataReceiver;
import com.alsator.data.MetricType;
import com.alsator.util.InstrumentSourceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Reflection-based readout for ElectroEnergetics meters. Both meters are read through their public
 * `voltage` field, optionally multiplied by the scale of a public `scaling` field.
 */
public final class ElectroEnergeticsCompatHelper {
    public static final String SOURCE_AMMETER = "Ammeter";
    public static final String SOURCE_VOLTMETER = "Voltmeter";

    private static final String AMMETER_PATH = "ammeter";
    private static final String VOLTMETER_PATH = "voltmeter";

    private ElectroEnergeticsCompatHelper() {}

    /**
     * Returns an empty string, never null. That happens for a null entity, when
     * ElectroEnergeticsCompat reports the mod unavailable, for other namespaces, and for paths
     * other than ammeter and voltmeter.
     */
    public static String getSourceType(@Nullable BlockEntity be) {
        if (be == null || !ElectroEnergeticsCompat.isAvailable()) return "";

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock());
        if (id == null || !"electroenergetics".equals(id.getNamespace())) return "";

        return switch (id.getPath()) {
            case AMMETER_PATH -> SOURCE_AMMETER;
            case VOLTMETER_PATH -> SOURCE_VOLTMETER;
            default -> "";
        };
    }

    public static boolean isMeter(@Nullable BlockEntity be) {
        return !getSourceType(be).isEmpty();
    }

    @Nullable
    public static InstrumentSourceHelper.SourceReadout readSource(@Nullable BlockEntity be) {
        // A non-empty source type also guarantees that be is non-null, which the getClass call
        // below relies on.
        String sourceType = getSourceType(be);
        if (sourceType.isEmpty()) return null;

        // Optional.empty is cached for classes without a public voltage field, so they are
        // rejected again without repeating the lookup.
        Optional<Accessors> accessors = ACCESSORS.get(be.getClass());
        if (accessors.isEmpty()) return null;

        double value;
        boolean voltmeter = SOURCE_VOLTMETER.equals(sourceType);
        try {
            Accessors found = accessors.get();
            double rawVoltage = found.voltage().getDouble(be);
            double multiplier = 1.0D;
            // Scaling applies only when both the field and its getScale method were found. A null
            // scaling value at runtime also leaves the multiplier at 1.
            if (found.scaling() != null && found.scale() != null) {
                Object scalingValue = found.scaling().get(be);
                if (scalingValue != null) {
                    // If getScale returns something that is not a Number, the cast throws a
                    // RuntimeException, which the catch below handles.
                    multiplier = ((Number) found.scale().invoke(scalingValue)).doubleValue();
                }
            }
            value = ElectroMeterReading.reading(voltmeter, rawVoltage, multiplier);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }

        // Rejects NaN and infinite results, for example from a NaN voltage field, before the value
        // is narrowed to float.
        if (!Double.isFinite(value)) return null;

        // The map holds a single entry keyed by its own metric id, so emitAutoData sends exactly
        // one sample.
        Map<String, InstrumentSourceHelper.MetricSample> metrics = new LinkedHashMap<>();
        String metricId = voltmeter ? "voltage" : "current";
        metrics.put(metricId, new InstrumentSourceHelper.MetricSample(
            metricId,
            voltmeter ? "Voltage" : "Current",
            (float) value,
            voltmeter ? MetricType.VOLTAGE : MetricType.CURRENT
        ));

        // The source kind is always UNKNOWN for these meters.
        return new InstrumentSourceHelper.SourceReadout(sourceType, InstrumentSourceHelper.SourceKind.UNKNOWN, metrics);
    }

    /**
     * Returns false without touching the receiver when there is no readout. Otherwise it sets the
     * source type first and then sends each sample for pos.
     */
    public static boolean emitAutoData(IAutoDataReceiver receiver, BlockPos pos, @Nullable BlockEntity be) {
        InstrumentSourceHelper.SourceReadout readout = readSource(be);
        if (readout == null) return false;

        receiver.setSourceType(readout.sourceType());
        for (InstrumentSourceHelper.MetricSample metric : readout.metrics().values()) {
            receiver.onAutoData(
                pos,
                readout.sourceType(),
                metric.metricId(),
                metric.label(),
                metric.value(),
                metric.type()
            );
        }
        return true;
    }

    /**
     * voltage is always present. scale can be null while scaling is set, when the field exists but
     * its type has no public getScale, which is why readSource checks both.
     */
    private record Accessors(Field voltage, @Nullable Field scaling, @Nullable Method scale) {}

    /**
     * ClassValue computes the entry lazily on the first request for each class and then returns
     * the stored result.
     */
    private static final ClassValue<Optional<Accessors>> ACCESSORS = new ClassValue<>() {
        @Override
        protected Optional<Accessors> computeValue(Class<?> type) {
            try {
                // getField finds only public fields, including inherited ones. A missing voltage
                // field makes the whole class unreadable.
                Field voltage = type.getField("voltage");
                Field scaling = null;
                Method scale = null;
                try {
                    scaling = type.getField("scaling");
                    scale = scaling.getType().getMethod("getScale");
                } catch (ReflectiveOperationException ignored) {
                    // Scaling is optional; without it the reading is unscaled.
                }
                return Optional.of(new Accessors(voltage, scaling, scale));
            } catch (ReflectiveOperationException exception) {
                return Optional.empty();
            }
        }
    };
}
