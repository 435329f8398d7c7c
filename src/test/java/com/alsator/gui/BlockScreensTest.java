package com.alsator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.CalculatorBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.blockentity.TableAlarmClockBE;
import com.alsator.blockentity.WeatherPanelBE;
import com.alsator.client.CalculatorScreen;
import com.alsator.client.StatsDisplayMk2Screen;
import com.alsator.registry.ModBlocks;
import com.alsator.util.ClientScreenAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block screens, opened the way the blocks and items open them: ClientScreenAccess reaches
 * ClientScreenHelper by reflection, which sets the screen; each screen is then laid out, drawn and ticked once.
 */
@Tag("client")
class BlockScreensTest {

    private static ServerLevel level;
    private static int column;

    @BeforeAll
    static void startClient() {
        level = standin.Loader.start(true).level;
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> Screen open(Block block, Consumer<T> opener) {
        BlockPos pos = new BlockPos(column++ * 4, 70, 60);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        opener.accept((T) level.getBlockEntity(pos));
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        screen.render(new GuiGraphics(mc, null), 10, 10, 0f);
        screen.tick();
        return screen;
    }

    @Test
    void statsPanelSettings() {
        assertInstanceOf(SettingsScreen.class, open(ModBlocks.STATS_DISPLAY_PANEL.get(), (StatsDisplayPanelBE be) -> ClientScreenAccess.openSettings(be)));
    }

    @Test
    void statsDisplayMk2Editor() {
        assertInstanceOf(StatsDisplayMk2Screen.class, open(ModBlocks.STATS_DISPLAY_MK2.get(), (StatsDisplayPanelBE be) -> ClientScreenAccess.openStatsDisplayMk2(be)));
    }

    @Test
    void projectorSettings() {
        assertInstanceOf(HolographicProjectorSettingsScreen.class, open(ModBlocks.HOLOGRAPHIC_PROJECTOR.get(), (HolographicProjectorBE be) -> ClientScreenAccess.openProjectorSettings(be)));
    }

    @Test
    void alarmSettings() {
        assertInstanceOf(AlarmSettingsScreen.class, open(ModBlocks.STATS_ALARM.get(), (StatsAlarmBE be) -> ClientScreenAccess.openAlarmSettings(be)));
    }

    @Test
    void annunciatorRules() {
        assertInstanceOf(AnnunciatorScreen.class, open(ModBlocks.KLAXON_ALARM.get(), (AnnunciatorBE be) -> ClientScreenAccess.openAnnunciator(be)));
    }

    @Test
    void statusTowerLight() {
        assertInstanceOf(StatusTowerLightScreen.class, open(ModBlocks.STATUS_TOWER_LIGHT.get(), (StatusTowerLightBE be) -> ClientScreenAccess.openStatusTowerLight(be)));
    }

    @Test
    void smartHomePanel() {
        assertInstanceOf(SmartHomePanelScreen.class, open(ModBlocks.SMART_HOME_PANEL.get(), (SmartHomePanelBE be) -> ClientScreenAccess.openSmartHomePanel(be)));
    }

    @Test
    void weatherPanel() {
        assertInstanceOf(WeatherPanelScreen.class, open(ModBlocks.WEATHER_PANEL.get(), (WeatherPanelBE be) -> ClientScreenAccess.openWeatherPanel(be)));
    }

    @Test
    void stageLight() {
        assertInstanceOf(StageLightScreen.class, open(ModBlocks.STAGE_LIGHT.get(), (StageLightBE be) -> ClientScreenAccess.openStageLight(be)));
    }

    @Test
    void tableAlarmClock() {
        assertInstanceOf(TableAlarmClockScreen.class, open(ModBlocks.TABLE_ALARM_CLOCK.get(), (TableAlarmClockBE be) -> ClientScreenAccess.openTableAlarmClock(be)));
    }

    @Test
    void tableAlarmClockKeepsATypedEventTitleWhenAtAllIsPressed() {
        Screen screen = open(ModBlocks.TABLE_ALARM_CLOCK.get(), (TableAlarmClockBE be) -> {
            be.setMode(TableAlarmClockBE.Mode.CALENDAR);
            ClientScreenAccess.openTableAlarmClock(be);
        });
        ((EditBox) screen.children().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow()).setValue("Shift change");
        ((Button) screen.children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().equals("@a"))
                .findFirst().orElseThrow()).onPress();
        assertEquals("Shift change", ((EditBox) screen.children().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow()).getValue());
    }

    @Test
    void miniDisplay() {
        assertInstanceOf(MiniDisplayScreen.class, open(ModBlocks.MINI_DISPLAY.get(), (MiniDisplayBE be) -> ClientScreenAccess.openMiniDisplay(be)));
    }

    @Test
    void calculator() {
        assertInstanceOf(CalculatorScreen.class, open(ModBlocks.CALCULATOR.get(), (CalculatorBE be) -> ClientScreenAccess.openCalculator(be)));
    }

    @Test
    void safetyClutch() {
        assertInstanceOf(SafetyClutchScreen.class, open(ModBlocks.SAFETY_CLUTCH.get(), (SafetyClutchBE be) -> ClientScreenAccess.openSafetyClutch(be)));
    }

    @Test
    void autoTransmissionClutch() {
        assertInstanceOf(AutoTransmissionClutchScreen.class, open(ModBlocks.AUTO_TRANSMISSION_CLUTCH.get(), (AutoTransmissionClutchBE be) -> ClientScreenAccess.openAutoTransmissionClutch(be)));
    }

    @Test
    void loadBalancer() {
        assertInstanceOf(LoadBalancerScreen.class, open(ModBlocks.LOAD_BALANCER.get(), (LoadBalancerBE be) -> ClientScreenAccess.openLoadBalancer(be)));
    }
}
