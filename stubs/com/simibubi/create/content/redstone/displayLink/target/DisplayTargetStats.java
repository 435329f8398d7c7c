// Stands in for Create's com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats.
package com.simibubi.create.content.redstone.displayLink.target;

import com.simibubi.create.api.behaviour.display.DisplayTarget;

public record DisplayTargetStats(int maxRows, int maxColumns, DisplayTarget type) {
}
