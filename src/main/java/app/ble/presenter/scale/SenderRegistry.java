/*
 * Pairs the scale's decoded replies with the pending request they answer and settles each request
 * at most once. A caller registers the callback with its close listener before sending, then
 * passes every decoded packet to the handle overload for that callback's type. The overload maps
 * the text through a reply table to OK, an error digit, or null, and settle removes the entry,
 * runs the listener, then ok or err. The instance lock guards the map only for the removal, so
 * listeners and callbacks run outside it.
 */
package app.ble.presenter.scale;

import app.ble.presenter.CloseListener;
import app.ble.protocol.Commands;

import com.ixreno.mylibrary.interfaces.ClearPeelCallback;
import com.ixreno.mylibrary.interfaces.ModeCallback;
import com.ixreno.mylibrary.interfaces.PeelCallback;
import com.ixreno.mylibrary.interfaces.PowerCallback;
import com.ixreno.mylibrary.interfaces.ResetNameCallback;
import com.ixreno.mylibrary.interfaces.SleepCallback;
import com.ixreno.mylibrary.interfaces.ZeroCallback;
import com.ixreno.mylibrary.interfaces.ZhipiCallback;

import java.util.HashMap;
import java.util.function.IntConsumer;

/**
 * Holds each pending request's callback with its close listener. A decoded reply that answers the
 * request's type settles the callback once: its close listener runs, then ok or err, so that a
 * request made from the woken caller is not cleared by the close. Any other packet leaves it
 * pending.
 */
public class SenderRegistry {

    /**
     * -1 can never clash with an error digit, since every table here gives digits from 0 to 6.
     */
    protected static final int OK = -1;

    /**
     * Keyed by the callback object itself, so registering the same callback again replaces its
     * listener.
     */
    private final HashMap<Object, CloseListener> pending = new HashMap<>();

    public synchronized void register(Object callback, CloseListener listener) {
        pending.put(callback, listener);
    }

    /**
     * reply is OK, an error digit, or null when the packet does not answer the request.
     */
    protected void settle(Object callback, Integer reply, Runnable ok, IntConsumer err) {
        if (reply == null) {
            return;
        }
        CloseListener listener;
        synchronized (this) {
            // Removing under the lock is what makes settling happen once: a repeated reply, or one
            // arriving on another thread, finds no entry and returns.
            listener = pending.remove(callback);
        }
        if (listener == null) {
            return;
        }
        listener.close();
        // reply is an Integer, and comparing it with the int OK unboxes it, so this compares
        // values, not references.
        if (reply == OK) {
            ok.run();
        } else {
            err.accept(reply);
        }
    }

    /**
     * The reply table of zero, tare, clear tare, preset tare, power and sleep: OK, or ERR with its
     * digit.
     */
    private static Integer commandReply(String decoded) {
        if (decoded.equals(Commands.responseA)) {
            return OK;
        }
        // Digits pair with the replies by position and are not in order: the third reply gives 3,
        // the seventh 0.
        return match(decoded, new String[] {Commands.responseB, Commands.responseC, Commands.responseD,
                Commands.responseE, Commands.responseF, Commands.responseG, Commands.responseH},
                new int[] {5, 6, 3, 4, 2, 0, 1});
    }

    /**
     * Linear search pairing replies[i] with results[i]; decoded must not be null, results must be
     * at least as long as replies, and null means no match.
     */
    protected static Integer match(String decoded, String[] replies, int[] results) {
        for (int i = 0; i < replies.length; i++) {
            if (decoded.equals(replies[i])) {
                return results[i];
            }
        }
        return null;
    }

    /**
     * Zero, tare, clear tare, preset tare, power and sleep all use commandReply; only the
     * callback's type, which picks the overload, differs.
     */
    public void handle(String decoded, ZeroCallback callback) {
        settle(callback, commandReply(decoded), callback::ok, callback::err);
    }

    public void handle(String decoded, PeelCallback callback) {
        settle(callback, commandReply(decoded), callback::ok, callback::err);
    }

    public void handle(String decoded, ClearPeelCallback callback) {
        settle(callback, commandReply(decoded), callback::ok, callback::err);
    }

    public void handle(String decoded, ZhipiCallback callback) {
        settle(callback, commandReply(decoded), callback::ok, callback::err);
    }

    public void handle(String decoded, PowerCallback callback) {
        settle(callback, commandReply(decoded), callback::ok, callback::err);
    }

    public void handle(String decoded, SleepCallback callback) {
        settle(callback, commandReply(decoded), callback::ok, callback::err);
    }

    public void handle(String decoded, ModeCallback callback) {
        // A table of its own with one success reply and only error 0, so the shared command
        // success reply leaves a mode request pending.
        settle(callback, match(decoded, new String[] {Commands.responseP, Commands.responseO}, new int[] {OK, 0}),
                callback::ok, callback::err);
    }

    /**
     * Renaming takes two steps; the first step's reply settles nothing.
     */
    public void handle(String decoded, ResetNameCallback callback) {
        // Only the final step's reply is OK here; errors 0, 3 and 4 settle the request as a
        // failure.
        settle(callback, match(decoded, new String[] {Commands.responseT, Commands.responseI, Commands.responseJ,
                Commands.responseK}, new int[] {OK, 0, 3, 4}), callback::ok, callback::err);
    }
}
