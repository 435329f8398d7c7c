// Stands in for GeckoLib's software.bernie.geckolib.animation.AnimationState.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.constant.dataticket.DataTicket;

public class AnimationState<T extends GeoAnimatable> {

    private final T animatable;
    private final Map<DataTicket<?>, Object> extraData = new HashMap<>();
    private AnimationController<T> controller;

    public AnimationState(T animatable) {
        this.animatable = animatable;
    }

    public T getAnimatable() {
        return animatable;
    }

    public AnimationController<T> getController() {
        return controller;
    }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<D> ticket) {
        return (D) extraData.get(ticket);
    }

    public <D> void setData(DataTicket<D> ticket, D data) {
        extraData.put(ticket, data);
    }

    public PlayState setAndContinue(RawAnimation animation) {
        if (controller != null) {
            controller.setAnimation(animation);
        }
        return PlayState.CONTINUE;
    }
}
