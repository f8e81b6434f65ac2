// Stand-in for the Paper API: the kind of dialog.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public interface DialogType {

    static MultiActionType.Builder multiAction(List<ActionButton> actions) {
        return new MultiActionType.Built(List.copyOf(actions), 2);
    }
}
