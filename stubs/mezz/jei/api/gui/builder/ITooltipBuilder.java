// Stands in for JEI's mezz.jei.api.gui.builder.ITooltipBuilder.
package mezz.jei.api.gui.builder;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface ITooltipBuilder {

    void add(Component line);

    void addAll(List<? extends Component> lines);
}
