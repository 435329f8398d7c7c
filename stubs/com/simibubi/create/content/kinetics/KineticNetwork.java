// Stands in for Create's com.simibubi.create.content.kinetics.KineticNetwork.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KineticNetwork {

    private static final Map<Long, KineticNetwork> NETWORKS = new ConcurrentHashMap<>();

    public Long id;
    public Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();
    public Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    private float currentCapacity;
    private float currentStress;

    public KineticNetwork(Long id) {
        this.id = id;
    }

    public static KineticNetwork get(Long id) {
        return NETWORKS.computeIfAbsent(id, KineticNetwork::new);
    }

    public void add(KineticBlockEntity be) {
        if (members.containsKey(be))
            return;
        if (be.isSource())
            sources.put(be, be.calculateAddedStressCapacity());
        members.put(be, be.calculateStressApplied());
        updateNetwork();
    }

    public void remove(KineticBlockEntity be) {
        if (members.remove(be) == null)
            return;
        sources.remove(be);
        updateNetwork();
    }

    public void updateCapacityFor(KineticBlockEntity be, float capacity) {
        sources.put(be, capacity);
        updateNetwork();
    }

    public void updateStressFor(KineticBlockEntity be, float stress) {
        members.put(be, stress);
        updateNetwork();
    }

    public void updateNetwork() {
        currentCapacity = calculateCapacity();
        currentStress = calculateStress();
        for (KineticBlockEntity be : members.keySet())
            be.updateFromNetwork(currentCapacity, currentStress, getSize());
    }

    public float calculateCapacity() {
        float capacity = 0;
        for (Map.Entry<KineticBlockEntity, Float> entry : sources.entrySet())
            capacity += getActualCapacityOf(entry.getKey());
        return capacity;
    }

    public float calculateStress() {
        float stress = 0;
        for (KineticBlockEntity be : members.keySet())
            stress += getActualStressOf(be);
        return stress;
    }

    public float getActualCapacityOf(KineticBlockEntity be) {
        Float capacity = sources.get(be);
        return capacity == null ? 0 : capacity * Math.abs(be.getTheoreticalSpeed());
    }

    public float getActualStressOf(KineticBlockEntity be) {
        Float stress = members.get(be);
        return stress == null ? 0 : stress * Math.abs(be.getTheoreticalSpeed());
    }

    public int getSize() {
        return members.size();
    }
}
