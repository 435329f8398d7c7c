// Stands in for Create's com.simibubi.create.infrastructure.config.CServer.
package com.simibubi.create.infrastructure.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class CServer {

    public static class CLogistics {
        public final ModConfigSpec.IntValue displayLinkRange;

        CLogistics(ModConfigSpec.Builder builder) {
            displayLinkRange = builder.defineInRange("displayLinkRange", 64, 1, Integer.MAX_VALUE);
        }
    }

    public static class CKinetics {
        public final ModConfigSpec.IntValue maxRotationSpeed;

        CKinetics(ModConfigSpec.Builder builder) {
            maxRotationSpeed = builder.defineInRange("maxRotationSpeed", 256, 64, Integer.MAX_VALUE);
        }
    }

    public final CLogistics logistics;
    public final CKinetics kinetics;

    public CServer(ModConfigSpec.Builder builder) {
        logistics = new CLogistics(builder);
        kinetics = new CKinetics(builder);
    }
}
