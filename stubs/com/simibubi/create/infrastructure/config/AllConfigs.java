// Stands in for Create's com.simibubi.create.infrastructure.config.AllConfigs.
package com.simibubi.create.infrastructure.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class AllConfigs {

    private static final CServer SERVER = new CServer(new ModConfigSpec.Builder());
    private static final CClient CLIENT = new CClient(new ModConfigSpec.Builder());

    public static CServer server() {
        return SERVER;
    }

    public static CClient client() {
        return CLIENT;
    }
}
