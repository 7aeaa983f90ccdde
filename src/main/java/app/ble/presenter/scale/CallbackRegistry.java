/*
 * Adds the mode query to SenderRegistry: one reply gives mode 0, the other 1, and any other text
 * leaves the query pending.
 */
package app.ble.presenter.scale;

import app.ble.protocol.Commands;

import com.ixreno.mylibrary.interfaces.QModeCallback;

/**
 * Settles a pending weight-mode query with the mode digit the scale answers.
 */
public class CallbackRegistry extends SenderRegistry {

    public void handle(String decoded, final QModeCallback callback) {
        final Integer mode = match(decoded, new String[] {Commands.responseM, Commands.responseN}, new int[] {0, 1});
        // A match always counts as OK, so err is never called here.
        settle(callback, mode == null ? null : OK, () -> callback.ok(mode), callback::err);
    }
}
