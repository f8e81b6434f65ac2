// Stand-in for the Paper API: what a dialog button does.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {

    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClick(callback, options);
    }

    interface CustomClickAction extends DialogAction {
    }

    /**
     * What the stand-in server reads to run the button: the callback and how often it may run.
     */
    record CustomClick(DialogActionCallback callback, ClickCallback.Options options) implements CustomClickAction {
    }
}
