// Stands in for Create's com.simibubi.create.foundation.utility.CreateLang.
package com.simibubi.create.foundation.utility;

import com.simibubi.create.Create;
import net.createmod.catnip.lang.Lang;
import net.createmod.catnip.lang.LangBuilder;
import net.minecraft.network.chat.MutableComponent;

public class CreateLang extends Lang {

    public static LangBuilder builder() {
        return new LangBuilder(Create.ID);
    }

    public static LangBuilder text(String text) {
        return builder().text(text);
    }

    public static LangBuilder translate(String langKey, Object... args) {
        return builder().translate(langKey, args);
    }

    public static MutableComponent translateDirect(String key, Object... args) {
        return translate(key, args).component();
    }
}
