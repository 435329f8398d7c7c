/*
 * Runs a weather display block that draws one unit of energy per tick from a small internal buffer
 * and, while powered, samples the level's weather once a second. Each sample feeds a forecast, a
 * set of climate readings and a rolling history. It then sets the block's SCREEN state or sends a
 * client update. The same block entity joins an energy wire network as a managed load that can be
 * prioritised, locked or shed. It also keeps a list of linked bore positions. All readings are
 * saved to NBT and sent to clients through the update tag, which the client-side renderer and
 * goggle tooltip read back.
 */
package com.alsator.blockentity;

import com.alsator.block.WeatherPanelBlock;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeSupplyOutlook;
import com.alsator.power.FeWireNetwork;
import com.alsator.renderer.WeatherFaceTextureManager;
import com.alsator.weather.BarometerModel;
import com.alsator.weather.ClimateModel;
import com.alsator.weather.Condition;
import com.alsator.weather.Forecast;
import com.alsator.weather.ForecastEngine;
import com.alsator.weather.SimState;
import com.alsator.weather.WeatherHistory;
import com.alsator.weather.WeatherSnapshot;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Every member runs on the server tick thread except the client update path, which fills the same
 * fields from the update tag.
 */
public class WeatherPanelBE extends BlockEntity implements FeGridMember, FeManagedLoad, BoreLinks.Socket, IHaveGoggleInformation {

    /**
     * Energy consumed on each powered tick, and the draw reported to the grid while the load is
     * not suppressed.
     */
    public static final int DRAIN = 1;
    /**
     * Buffer size: with no input a full buffer keeps the panel lit for 200 ticks at one unit per
     * tick.
     */
    private static final int BUFFER = 200;
    private static final int SAMPLE_TICKS = 20;     // ticks between samples
    private static final int FORECAST_SAMPLES = 20; // samples between forecast recomputes
    private static final int RECORD_SAMPLES = 10;   // samples between history records

    // Energy buffer and network.
    private int energy;

    /**
     * Cleared by invalidateNetwork and rebuilt on the next tick, so null means the membership is
     * unresolved.
     */
    @Nullable
    private FeWireNetwork network;
    /**
     * Holds priority, lock and shed flags; only priority and lock are written to NBT, so shed
     * starts off after a load.
     */
    private final FeManagedState managed = new FeManagedState();
    /**
     * Rated draw is what the panel wants (DRAIN unless suppressed); measured draw is what it
     * actually took this tick.
     */
    private int ratedDraw;
    private int measuredDraw;
    private final List<BlockPos> bores = new ArrayList<>(1);
    @Nullable private WeatherSnapshot snapshot;
    private Forecast forecast = Forecast.none();
    private WeatherHistory history = new WeatherHistory();
    /**
     * The counters start at their limits so the first powered tick samples at once, and the first
     * sample also records history.
     */
    private int sinceSample = SAMPLE_TICKS;
    private int sinceForecast = FORECAST_SAMPLES;
    private int sinceRecord = RECORD_SAMPLES;
    /**
     * The saved* fields mirror what was last sent to clients and are compared against the live
     * readings to decide whether a new update is worth sending.
     */
    private WeatherPanelBlock.Screen savedBand = WeatherPanelBlock.Screen.DARK;
    private float savedTemperature = Float.NaN;
    private float savedHumidity = Float.NaN;
    private float savedPressure = Float.NaN;
    private Forecast savedForecast = Forecast.none();
    /**
     * MIN_VALUE never equals a real bucket, so the first awake refresh always sends.
     */
    private int savedCountdownBucket = Integer.MIN_VALUE;

    /**
     * Insert-only view exposed to cables and the grid: it accepts energy into the buffer and never
     * gives any back.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Accepts only what fits: with energy at 190 and 64 offered, 10 is taken; a full
            // buffer or a non-positive offer returns 0.
            int taken = Math.min(amount, BUFFER - energy);
            if (taken <= 0) return 0;
            // A simulated insert reports the amount without changing the buffer or marking the
            // entity dirty.
            if (!simulate) {
                energy += taken;
                setChanged();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return BUFFER;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public WeatherPanelBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /**
     * Static, so callers can read the cost without holding an instance; always DRAIN.
     */
    public static int drawPerTick() {
        return DRAIN;
    }

    public void tick() {
        // All logic is server-side; clients only receive the results through update packets.
        if (level == null || level.isClientSide()) return;

        // A missing or dirty network is resolved before anything else. When BoreLinks.prune
        // reports true, the tick ends here and no energy is drawn this tick.
        if (network == null || network.isDirty()) {
            if (!BoreLinks.prune(level, this)) FeWireNetwork.buildFrom(this);
            else return;
        }

        if (network != null) {
            // Passes the current level to the network's solveOnce on every tick while the panel
            // holds a network.
            network.solveOnce(level);
        }
        // The shed flag is cleared whenever there is no network or the network is not PDU-managed
        // at this game time, so a stale shed cannot keep the panel dark.
        if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);

        boolean wanting = !managed.isSuppressed();
        ratedDraw = wanting ? DRAIN : 0;
        // Power requires both a wanting load and at least DRAIN in the buffer; a suppressed panel
        // keeps its stored energy.
        boolean powered = wanting && energy >= DRAIN;
        if (powered) {
            energy -= DRAIN;
            measuredDraw = DRAIN;
            setChanged();
        } else {
            measuredDraw = 0;
        }

        // Fail closed: no power, no sampling, panel dark.
        if (!powered) {
            // Without power the screen goes DARK, but the sample counters are left as they are, so
            // sampling resumes on the same schedule once power returns.
            refresh(false);
            return;
        }

        // Sample every SAMPLE_TICKS; the forecast is recomputed when the simulation state changes or every
        // FORECAST_SAMPLES samples, and the history is recorded every RECORD_SAMPLES samples.
        if (++sinceSample < SAMPLE_TICKS) return;
        sinceSample = 0;
        WeatherSnapshot sample = sample();
        // The first sample always counts as a change, which forces a forecast on the very first
        // reading.
        boolean simChanged = snapshot == null
                || !sample.sim().equals(snapshot.sim());
        snapshot = sample;

        // The short-circuit matters: when the simulation state changed, sinceForecast is not
        // incremented but reset, so the periodic count restarts from that forecast.
        if (simChanged || ++sinceForecast >= FORECAST_SAMPLES) {
            sinceForecast = 0;
            forecast = ForecastEngine.compute(sample);
        }

        float wetness = ClimateModel.wetnessOf(sample.sim());
        temperatureC = ClimateModel.temperatureC(sample, wetness);
        humidity = ClimateModel.humidity(sample, wetness);
        // Pressure is computed after the forecast is refreshed because it depends on the current
        // forecast.
        pressure = BarometerModel.pressure(sample, forecast);

        if (++sinceRecord >= RECORD_SAMPLES) {
            sinceRecord = 0;
            // Temperature is stored in tenths, so 21.37 C is stored as 214. A NaN pressure is
            // stored as 1013 so the history holds only whole numbers.
            history.record(Math.round(temperatureC * 10f), Math.round(humidity),
                    Float.isNaN(pressure) ? 1013 : Math.round(pressure),
                    sample.condition());
        }
        refresh(true);
    }

    // ---- server readings --------------------------------------------------

    private float temperatureC;
    private float humidity;
    private float pressure = Float.NaN;

    private WeatherSnapshot sample() {
        // Cast is safe here because tick returns early on the client before sampling.
        ServerLevel serverLevel = (ServerLevel) level;
        int clear = 0;
        int thunder = 0;
        int rain = 0;
        // The weather timers stay 0 when the level data is not ServerLevelData; the thundering and
        // raining flags still come from the level.
        if (serverLevel.getLevelData() instanceof ServerLevelData data) {
            clear = data.getClearWeatherTime();
            thunder = data.getThunderTime();
            rain = data.getRainTime();
        }
        var sim = new SimState(clear, thunder, rain, serverLevel.isThundering(), serverLevel.isRaining());
        Holder<Biome> biome = serverLevel.getBiome(worldPosition);
        Biome biomeData = biome.value();
        Biome.ClimateSettings settings = biomeData.getModifiedClimateSettings();
        // Biome temperature is adjusted by the biome's temperature modifier at this position, not
        // taken raw.
        float biomeTemperature = settings.temperatureModifier().modifyTemperature(
                worldPosition, biomeData.getBaseTemperature());
        // Maps the biome's precipitation at this position: SNOW stays snow, NONE becomes DRY (it
        // may still rain elsewhere), and anything else is treated as rain.
        Condition local = switch (biomeData.getPrecipitationAt(worldPosition)) {
            case SNOW -> Condition.SNOW;
            case NONE -> Condition.DRY;
            default -> Condition.RAIN;
        };
        return new WeatherSnapshot(sim,
                serverLevel.getSeed(),
                serverLevel.getDayTime(),
                serverLevel.getGameTime(),
                // Whole days elapsed.
                (int) (serverLevel.getDayTime() / 24000L),
                biomeTemperature,
                settings.downfall(),
                local,
                worldPosition.getY(),
                serverLevel.dimensionType().hasSkyLight(),
                serverLevel.getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE));
    }

    /**
     * Does nothing unless the block is still a WeatherPanelBlock, so a replaced block is never
     * given a SCREEN value.
     */
    private void refresh(boolean awake) {
        if (level == null || !(getBlockState().getBlock() instanceof WeatherPanelBlock)) return;
        WeatherPanelBlock.Screen band = awake ? bandOf() : WeatherPanelBlock.Screen.DARK;
        net.minecraft.world.level.block.state.BlockState state = getBlockState();
        // A band change is written into the block state with UPDATE_ALL. The saved values are
        // refreshed first so the next comparison starts from this push, and the method returns
        // without a separate update.
        if (state.getValue(WeatherPanelBlock.SCREEN) != band) {
            savedBand = band;      // band changed: always push it
            remember();
            level.setBlock(worldPosition, state.setValue(WeatherPanelBlock.SCREEN, band), Block.UPDATE_ALL);
            return;
        }
        // With the band unchanged, a dark panel sends nothing; an awake one sends a client update
        // only when worthSending finds a meaningful change.
        if (!awake || !worthSending()) return;
        remember();
        setChanged();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    private WeatherPanelBlock.Screen bandOf() {
        // No reading yet keeps the screen DARK, even when powered.
        if (snapshot == null) return WeatherPanelBlock.Screen.DARK;
        return switch (snapshot.condition()) {
            case CLEAR -> WeatherPanelBlock.Screen.CLEAR;
            case RAIN -> WeatherPanelBlock.Screen.RAIN;
            case STORM -> WeatherPanelBlock.Screen.STORM;
            case SNOW -> WeatherPanelBlock.Screen.SNOW;
            case DRY -> WeatherPanelBlock.Screen.DRY;
            case NONE -> WeatherPanelBlock.Screen.NO_SKY;
        };
    }

    /**
     * Sends when temperature moves by 0.5 C or more, humidity or pressure by 1 or more, the
     * forecast differs, or the countdown crosses a 200-tick bucket.
     */
    private boolean worthSending() {
        return !nearly(temperatureC, savedTemperature, 0.5f)
                || !nearly(humidity, savedHumidity, 1f)
                || !nearly(pressure, savedPressure, 1f)
                || !forecast.equals(savedForecast)
                || countdownBucket() != savedCountdownBucket;
    }

    /** NaN equals only NaN. */
    private static boolean nearly(float a, float b, float tolerance) {
        // NaN only equals NaN, so a reading that turns NaN or stops being NaN always counts as a
        // change.
        if (Float.isNaN(a) || Float.isNaN(b)) return Float.isNaN(a) && Float.isNaN(b);
        return Math.abs(a - b) < tolerance;
    }

    /** Buckets of the forecast countdown, 200 ticks wide. */
    private int countdownBucket() {
        // Integer division truncates: 450 ticks gives bucket 2, and both -1 (no cycle) and 0 to
        // 199 give bucket 0.
        return ticksToNextChange() / 200;
    }

    /**
     * Called just before every send so later comparisons measure drift from what clients already
     * have.
     */
    private void remember() {
        savedTemperature = temperatureC;
        savedHumidity = humidity;
        savedPressure = pressure;
        savedForecast = forecast;
        savedCountdownBucket = countdownBucket();
    }

    // ---- panel-side accessors --------------------------------------------

    @Nullable
    public WeatherSnapshot snapshot() {
        return snapshot;
    }

    public Forecast forecast() {
        return forecast;
    }

    public Condition condition() {
        // Defaults to CLEAR when no sample exists, unlike bandOf, which shows DARK in that case.
        return snapshot == null ? Condition.CLEAR : snapshot.condition();
    }

    public float temperatureC() {
        return temperatureC;
    }

    public float humidity() {
        return humidity;
    }

    /** Barometric pressure; may be NaN. */
    public float pressure() {
        return pressure;
    }

    /** Pressure one hour ago, from the recorded history. */
    public float pressureOneHourAgo() {
        // Passes the current pressure to WeatherHistory, which returns the value from its recorded
        // samples.
        return history.pressureOneHourAgo(pressure);
    }

    /** The recorded temperatures, in tenths of a degree. */
    public int[] historyTemperatureTenths() {
        return history.temperatureTenths();
    }

    public int historySize() {
        return history.size();
    }

    /** Ticks until the current condition next changes; -1 when there is no cycle
     *  to read (no sky, rule off). */
    public int ticksToNextChange() {
        // Returns -1 without a sample, without sky light or with the weather cycle rule off.
        if (snapshot == null || !snapshot.hasSkyLight() || !snapshot.weatherCycle()) return -1;
        var sim = snapshot.sim();
        int clearTime = sim.clearWeatherTime();
        // A positive clear timer means clear weather is running, so it counts down to the next
        // rain; otherwise the rain timer is used. For example, clear 0 and rain 3000 gives 3000.
        return clearTime > 0 ? clearTime : sim.rainTime();
    }

    public int ticksToNextChangeFor(long now) {
        // Passes the sampled countdown, the game time it was taken at and the caller's current
        // time to FeSupplyOutlook.liveCountdown.
        return FeSupplyOutlook.liveCountdown(ticksToNextChange(), syncGameTime(), now);
    }

    public long syncGameTime() {
        // Game time of the last sample, or 0 when there is none.
        return snapshot == null ? 0L : snapshot.gameTime();
    }

    /** True when the panel would be lit. */
    public boolean isAwake() {
        // Reads the block state rather than the power flag, so this works on the client, where
        // only the synced state is known.
        return getBlockState().hasProperty(WeatherPanelBlock.SCREEN)
                && getBlockState().getValue(WeatherPanelBlock.SCREEN) != WeatherPanelBlock.Screen.DARK;
    }

    // ---- FeGridMember -----------------------------------------------------

    @Override
    public long nodeKey() {
        // The packed block position serves as this node's unique key in the network.
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // Reports no grid-side buffer; the panel's energy is reached only through attachedStorage.
        return 0;
    }

    /**
     * Ignored, since the grid-side buffer is always 0.
     */
    @Override
    public void setStoredEnergy(int value) {
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        return 64;
    }

    @Override
    public net.neoforged.neoforge.energy.IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level level) {
        // Counts as gone once removed or when asked about a level other than its own.
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int flow) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork network) {
        this.network = network;
    }

    @Override
    @Nullable
    public FeWireNetwork network() {
        return network;
    }

    /**
     * Marks the shared network dirty before dropping it, so members still holding the network see
     * the change, and this panel rebuilds on its next tick.
     */
    @Override
    public void invalidateNetwork() {
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    @Override
    public BlockPos borePosition() {
        return worldPosition;
    }

    @Override
    public List<BlockPos> bores() {
        return bores;
    }

    @Override
    public boolean addBore(BlockPos bore) {
        // Rejects duplicates, and stores an immutable copy so a mutable position passed in cannot
        // change the list later.
        if (bores.contains(bore)) return false;
        bores.add(bore.immutable());
        return true;
    }

    @Override
    public boolean removeBore(BlockPos bore) {
        return bores.remove(bore);
    }

    @Override
    public void invalidate(Level level) {
        setChanged();
        invalidateNetwork();
        // On the server, also sends a client update so linked-state changes reach clients.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority priority) {
        managed.setPriority(priority);
        // Priority and lock are persisted, so changing either marks the entity dirty; shed is not.
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    @Override
    public void setManagedLock(FeLock lock) {
        managed.setLock(lock);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean on) {
        // A no-op when the flag already matches.
        if (managed.isShed() == on) return;
        managed.setShed(on);
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title("Weather Panel"));
        // Checks run in order: a dark screen wins, then a missing sample, then no sky, and only
        // then the full reading with its countdown.
        if (!isAwake()) {
            tooltip.add(FeGoggle.bad("No power, screen dark"));
        } else if (snapshot == null) {
            tooltip.add(FeGoggle.dim("Taking a reading"));
        } else if (!snapshot.hasSkyLight()) {
            tooltip.add(FeGoggle.warn("No sky here, nothing to report"));
        } else {
            tooltip.add(FeGoggle.ok(conditionWord() + ", " + Math.round(temperatureC) + " C, "
                    + Math.round(humidity) + "%"));
            // The countdown line is left out when ticksToNextChange returns -1.
            int next = ticksToNextChange();
            if (next >= 0) {
                tooltip.add(FeGoggle.dim("%s in %s".formatted(nextWord(), mcTime(next))));
            }
        }
        tooltip.add(FeGoggle.draw(measuredDraw));
        return true;
    }

    private String conditionWord() {
        return switch (condition()) {
            case CLEAR -> "Clear";
            case RAIN -> "Rain";
            case STORM -> "Storm";
            case SNOW -> "Snow";
            case DRY -> "Dry here, rain elsewhere";
            case NONE -> "No sky";
        };
    }

    private String nextWord() {
        // While it is raining the next change is clearing; otherwise rain is next.
        return snapshot != null && snapshot.sim().raining() ? "Clearing" : "Rain";
    }

    /** Ticks as in-game time: hours and minutes, or minutes, or real seconds
     *  below one in-game minute. */
    public static String mcTime(int ticks) {
        if (ticks < 0) return "--";
        // Converts ticks to in-game minutes, truncating. For example, 1510 ticks gives 90, shown
        // as "1h 30m"; 510 ticks gives 30, shown as "30m".
        int s = (int) (ticks / 16.666666666666668);
        if (s >= 60) return (s / 60) + "h " + "%02dm".formatted(s % 60);
        if (s >= 1) return s + "m";
        // Below one in-game minute, real seconds are shown, never less than 1: 15 ticks gives
        // "1s".
        return Math.max(1, ticks / 20) + "s";
    }

    // ---- NBT --------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy);
        // Enums are stored by ordinal through the managed state.
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.putIntArray("History", history.save());
        tag.putFloat("TempC", temperatureC);
        tag.putFloat("Humidity", humidity);
        // A NaN pressure is written as NaN and read back as NaN.
        tag.putFloat("Pressure", pressure);
        // The snapshot is saved only when it exists, and its simulation state is flattened to five
        // ints with booleans as 0 or 1. loadAdditional uses that length to tell whether a snapshot
        // was saved.
        if (snapshot != null) {
            SimState s = snapshot.sim();
            tag.putIntArray("Sim", new int[]{s.clearWeatherTime(), s.thunderTime(), s.rainTime(),
                    s.thundering() ? 1 : 0, s.raining() ? 1 : 0});
            tag.putLong("Seed", snapshot.worldSeed());
            tag.putLong("DayTime", snapshot.dayTime());
            tag.putLong("SyncTime", snapshot.gameTime());
            tag.putFloat("BiomeTemp", snapshot.biomeTemperature());
            tag.putFloat("Downfall", snapshot.downfall());
            tag.putInt("Local", snapshot.localPrecipitation().ordinal());
            tag.putBoolean("HasSky", snapshot.hasSkyLight());
            tag.putBoolean("Cycle", snapshot.weatherCycle());
        }
        saveForecast(tag);
    }

    /**
     * Flattens the forecast into int arrays: six ints per day and four per band, in a fixed field
     * order that loadForecast reads back.
     */
    private void saveForecast(CompoundTag tag) {
        List<Forecast.DayCell> days = forecast.days();
        int[] dayData = new int[days.size() * 6];
        for (int i = 0; i < days.size(); i++) {
            var day = days.get(i);
            dayData[i * 6] = day.dayIndex();
            dayData[i * 6 + 1] = day.condition().ordinal();
            dayData[i * 6 + 2] = day.popPercent();
            dayData[i * 6 + 3] = day.certain() ? 1 : 0;
            // Highs and lows are kept in tenths: 18.24 is saved as 182 and loads back as 18.2.
            dayData[i * 6 + 4] = Math.round(day.highC() * 10f);
            dayData[i * 6 + 5] = Math.round(day.lowC() * 10f);
        }

        List<Forecast.Band> bands = forecast.bands();
        int[] bandData = new int[bands.size() * 4];
        for (int i = 0; i < bands.size(); i++) {
            var band = bands.get(i);
            bandData[i * 4] = band.startTick();
            bandData[i * 4 + 1] = band.endTick();
            bandData[i * 4 + 2] = band.condition().ordinal();
            bandData[i * 4 + 3] = band.certain() ? 1 : 0;
        }
        tag.putIntArray("FcDays", dayData);
        tag.putIntArray("FcBands", bandData);
        // The certainty horizon is saved separately from the two arrays.
        tag.putInt("FcCertain", forecast.certainUntilTicks());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as 0 or empty, so an empty tag leaves no energy, no snapshot and no
        // forecast.
        energy = tag.getInt("Energy");
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        history = WeatherHistory.load(tag.getIntArray("History"));
        temperatureC = tag.getFloat("TempC");
        humidity = tag.getFloat("Humidity");
        pressure = tag.contains("Pressure") ? tag.getFloat("Pressure") : Float.NaN;
        int[] sim = tag.getIntArray("Sim");
        // Any length other than five, including an absent tag, means no snapshot.
        if (sim.length == 5) {
            // Elapsed days are recomputed from DayTime instead of being stored, and the Y level
            // comes from this block's own position.
            snapshot = new WeatherSnapshot(
                    new SimState(sim[0], sim[1], sim[2], sim[3] != 0, sim[4] != 0),
                    tag.getLong("Seed"),
                    tag.getLong("DayTime"),
                    tag.getLong("SyncTime"),
                    (int) (tag.getLong("DayTime") / 24000L),
                    tag.getFloat("BiomeTemp"),
                    tag.getFloat("Downfall"),
                    Condition.values()[Math.floorMod(tag.getInt("Local"), Condition.values().length)],
                    worldPosition.getY(),
                    tag.getBoolean("HasSky"),
                    tag.getBoolean("Cycle"));
        } else {
            snapshot = null;
        }
        loadForecast(tag);
    }

    private void loadForecast(CompoundTag tag) {
        Condition[] conditions = Condition.values();
        int[] dayData = tag.getIntArray("FcDays");
        List<Forecast.DayCell> days = new ArrayList<>(dayData.length / 6);
        // Loops stop before a trailing partial record, so a truncated array drops only its
        // incomplete tail.
        for (int i = 0; i + 5 < dayData.length; i += 6) {
            days.add(new Forecast.DayCell(dayData[i],
                    conditions[Math.floorMod(dayData[i + 1], conditions.length)],
                    dayData[i + 2], dayData[i + 3] != 0,
                    dayData[i + 4] / 10f, dayData[i + 5] / 10f));
        }

        int[] bandData = tag.getIntArray("FcBands");
        List<Forecast.Band> bands = new ArrayList<>(bandData.length / 4);
        for (int i = 0; i + 3 < bandData.length; i += 4) {
            bands.add(new Forecast.Band(bandData[i], bandData[i + 1],
                    conditions[Math.floorMod(bandData[i + 2], conditions.length)],
                    bandData[i + 3] != 0));
        }
        // With no days and no bands the forecast falls back to Forecast.none(), and the saved
        // certainty value is ignored.
        forecast = days.isEmpty() && bands.isEmpty()
                ? Forecast.none()
                : new Forecast(List.copyOf(bands), List.copyOf(days), tag.getInt("FcCertain"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full saved state, so clients receive the readings, the
        // forecast, the history and the energy.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so block updates carry the same full state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Client side: the full tag replaces local fields through the same load path used for
        // disk.
        loadAdditional(tag, registries);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Leaving the world marks any shared network dirty so the other members drop this node.
        invalidateNetwork();
        if (level != null && level.isClientSide()) {
            // Only the client owns a face texture for this position, so it is released only there.
            com.alsator.renderer.WeatherFaceTextureManager.disposeFor(worldPosition);
        }
    }
}
