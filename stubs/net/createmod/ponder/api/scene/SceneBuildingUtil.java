// Stands in for Ponder's net.createmod.ponder.api.scene.SceneBuildingUtil.
package net.createmod.ponder.api.scene;

public interface SceneBuildingUtil {

    SelectionUtil select();

    VectorUtil vector();

    PositionUtil grid();
}
