// Stand-in for the Paper API: what a client sent back with a dialog action; no inputs are read.
package io.papermc.paper.dialog;

public interface DialogResponseView {
}
