// Stands in for Create's com.simibubi.create.CreateClient.
package com.simibubi.create;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsClient;

public class CreateClient {

    public static final ValueSettingsClient VALUE_SETTINGS_HANDLER = new ValueSettingsClient();
}
