// Stand-in for the Paper API: a dialog button.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

import org.jetbrains.annotations.Nullable;

/**
 * This button holds only a label and an action, while Paper's ActionButton also carries a tooltip
 * and a width.
 */
public interface ActionButton {

    Component label();

    @Nullable DialogAction action();

    static Builder builder(Component label) {
        return new Built(label, null);
    }

    interface Builder {

        Builder action(@Nullable DialogAction action);

        ActionButton build();
    }

    record Built(Component label, DialogAction action) implements ActionButton, Builder {
        @Override
        public Builder action(DialogAction action) {
            return new Built(label, action);
        }

        @Override
        public ActionButton build() {
            return this;
        }
    }
}
