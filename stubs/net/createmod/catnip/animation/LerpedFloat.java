// Stands in for Catnip's net.createmod.catnip.animation.LerpedFloat.
package net.createmod.catnip.animation;

public class LerpedFloat {

    public interface Chaser {
        Chaser IDLE = (current, speed, target) -> (float) current;
        Chaser EXP = (current, speed, target) -> (float) (current + (target - current) * speed);
        Chaser LINEAR = (current, speed, target) -> (float) (current + Math.max(-speed, Math.min(speed, target - current)));

        float chase(double current, double speed, double target);
    }

    protected float previousValue;
    protected float value;
    protected float chaseTarget;
    protected float chaseSpeed;
    protected Chaser chaseFunction = Chaser.IDLE;

    public static LerpedFloat linear() {
        return new LerpedFloat();
    }

    public static LerpedFloat angular() {
        return new LerpedFloat();
    }

    public LerpedFloat startWithValue(double value) {
        this.previousValue = (float) value;
        this.value = (float) value;
        this.chaseTarget = (float) value;
        return this;
    }

    public LerpedFloat chase(double target, double speed, Chaser chaser) {
        this.chaseTarget = (float) target;
        this.chaseSpeed = (float) speed;
        this.chaseFunction = chaser;
        return this;
    }

    public void setValue(double value) {
        this.previousValue = this.value;
        this.value = (float) value;
    }

    public void updateChaseTarget(float target) {
        this.chaseTarget = target;
    }

    public void tickChaser() {
        previousValue = value;
        value = chaseFunction.chase(value, chaseSpeed, chaseTarget);
    }

    public float getValue() {
        return value;
    }

    public float getValue(float partialTicks) {
        return previousValue + (value - previousValue) * partialTicks;
    }

    public float getChaseTarget() {
        return chaseTarget;
    }

    public boolean settled() {
        return Math.abs(value - chaseTarget) < 1.0e-3f && Math.abs(previousValue - value) < 1.0e-3f;
    }
}
