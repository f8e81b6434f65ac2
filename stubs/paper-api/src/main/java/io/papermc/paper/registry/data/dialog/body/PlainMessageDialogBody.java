// Stand-in for the Paper API: a body part that is plain text.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface PlainMessageDialogBody extends DialogBody {

    Component contents();

    record Built(Component contents) implements PlainMessageDialogBody {
    }
}
