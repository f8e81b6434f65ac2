// Stand-in for the Paper API: a dialog, built through the registry builder as in the real API.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {

    /**
     * Paper builds the dialog through its registry; this stub keeps the single Draft that empty()
     * returns and copies its base and type into a plain Built record.
     */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        Draft draft = new Draft();
        value.accept(() -> draft);
        return new Built(draft.base, draft.type);
    }

    /**
     * What the stand-in server reads to show the dialog.
     */
    record Built(DialogBase base, DialogType type) implements Dialog, DialogRegistryEntry {
    }

    final class Draft implements DialogRegistryEntry.Builder {
        private DialogBase base;
        private DialogType type;

        @Override
        public DialogBase base() {
            return base;
        }

        @Override
        public DialogType type() {
            return type;
        }

        @Override
        public DialogRegistryEntry.Builder base(DialogBase dialogBase) {
            this.base = dialogBase;
            return this;
        }

        @Override
        public DialogRegistryEntry.Builder type(DialogType dialogType) {
            this.type = dialogType;
            return this;
        }
    }
}
