// Stand-in for the Paper API: a dialog of buttons.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

/**
 * Paper's multi-action type also has an exit action, which this stub leaves out.
 */
public interface MultiActionType extends DialogType {

    List<ActionButton> actions();

    int columns();

    interface Builder {

        Builder columns(int columns);

        MultiActionType build();
    }

    record Built(List<ActionButton> actions, int columns) implements MultiActionType, Builder {
        @Override
        public Builder columns(int columns) {
            return new Built(actions, columns);
        }

        @Override
        public MultiActionType build() {
            return this;
        }
    }
}
