// Stand-in for the Paper API: a dialog's title, body and behaviour.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogBase {

    Component title();

    DialogAfterAction afterAction();

    List<DialogBody> body();

    static Builder builder(Component title) {
        return new Built(title, true, true, DialogAfterAction.CLOSE, List.of());
    }

    enum DialogAfterAction {
        /**
         * Only CLOSE exists in this stub; Paper also defines NONE and WAIT_FOR_RESPONSE.
         */
        CLOSE
    }

    interface Builder {

        Builder canCloseWithEscape(boolean canCloseWithEscape);

        Builder pause(boolean pause);

        Builder afterAction(DialogAfterAction afterAction);

        Builder body(List<? extends DialogBody> body);

        DialogBase build();
    }

    record Built(Component title, boolean canCloseWithEscape, boolean pause, DialogAfterAction afterAction, List<DialogBody> body)
            implements DialogBase, Builder {
        @Override
        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            return new Built(title, canCloseWithEscape, pause, afterAction, body);
        }

        @Override
        public Builder pause(boolean pause) {
            return new Built(title, canCloseWithEscape, pause, afterAction, body);
        }

        @Override
        public Builder afterAction(DialogAfterAction afterAction) {
            return new Built(title, canCloseWithEscape, pause, afterAction, body);
        }

        @Override
        public Builder body(List<? extends DialogBody> body) {
            return new Built(title, canCloseWithEscape, pause, afterAction, List.copyOf(body));
        }

        @Override
        public DialogBase build() {
            return this;
        }
    }
}
