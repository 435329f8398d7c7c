// Stands in for Create's com.simibubi.create.content.trains.track.ITrackBlock.
package com.simibubi.create.content.trains.track;

public interface ITrackBlock {

    TrackMaterial getMaterial();
}
