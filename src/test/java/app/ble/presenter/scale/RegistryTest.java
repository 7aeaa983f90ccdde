/*
 * Feeds decoded reply strings straight into SenderRegistry and CallbackRegistry, with no
 * Bluetooth, and logs each close, ok and err into one list. Each request is a fresh Recorder whose
 * close listener logs "close", so every expected list also checks that the listener runs before
 * the outcome and that nothing settles twice.
 */
package app.ble.presenter.scale;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ixreno.mylibrary.interfaces.ModeCallback;
import com.ixreno.mylibrary.interfaces.QModeCallback;
import com.ixreno.mylibrary.interfaces.ResetNameCallback;
import com.ixreno.mylibrary.interfaces.ZeroCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** How the registries settle a pending callback from the scale's decoded replies. */
public class RegistryTest {
    private final List<String> events = new ArrayList<>();
    private final SenderRegistry senders = new SenderRegistry();

    /**
     * One class implements four callback types, so a single object can be cast to pick each handle
     * overload.
     */
    private class Recorder implements ZeroCallback, ModeCallback, ResetNameCallback, QModeCallback {
        @Override
        public void ok(Object... values) {
            events.add("ok" + asList(values));
        }

        @Override
        public void err(int errcode) {
            events.add("err" + errcode);
        }
    }

    /**
     * A new Recorder per request keeps entries apart, because the registry is keyed by the
     * callback object.
     */
    private Recorder pending(SenderRegistry registry) {
        Recorder callback = new Recorder();
        registry.register(callback, () -> events.add("close"));
        return callback;
    }

    @Test
    public void commandRepliesGiveOkOrTheErrorDigitOnce() {
        // Paired by order with the expected outcomes: the first reply is success, then digits 5,
        // 6, 3, 4, 2, 0 and 1.
        String[] replies = {"KO", "5RRE", "6RRE", "3RRE", "4RRE", "2RRE", "0RRE", "1RRE"};
        for (String reply : replies) {
            Recorder callback = pending(senders);
            senders.handle(reply, (ZeroCallback) callback);
            // The repeat checks the once rule: the entry is already gone, so nothing more is
            // logged.
            senders.handle(reply, (ZeroCallback) callback);
        }
        assertEquals(asList("close", "ok[]", "close", "err5", "close", "err6", "close", "err3", "close", "err4",
                "close", "err2", "close", "err0", "close", "err1"), events);
    }

    @Test
    public void replyOfAnotherTypeLeavesTheCallbackPending() {
        Recorder zero = pending(senders);
        Recorder mode = pending(senders);
        // A mode reply offered to the zero request, and a command reply offered to the mode
        // request, both match nothing, so neither is settled.
        senders.handle("1aM", (ZeroCallback) zero);
        senders.handle("KO", (ModeCallback) mode);
        assertEquals(asList(), events);
        senders.handle("0aM", (ModeCallback) mode);
        assertEquals(asList("close", "err0"), events);
    }

    @Test
    public void renameSettlesOnItsSecondStep() {
        Recorder rename = pending(senders);
        // Neither the first step's reply nor the shared success reply is in the rename table, so
        // the request stays pending until the second step answers.
        senders.handle("1NKO", (ResetNameCallback) rename);
        senders.handle("KO", (ResetNameCallback) rename);
        assertEquals(asList(), events);
        senders.handle("2NKO", (ResetNameCallback) rename);
        Recorder failed = pending(senders);
        // A failing digit settles a fresh rename request at once, as err3.
        senders.handle("3RRE", (ResetNameCallback) failed);
        assertEquals(asList("close", "ok[]", "close", "err3"), events);
    }

    @Test
    public void modeQueryGivesTheModeDigit() {
        CallbackRegistry queries = new CallbackRegistry();
        // Casting picks the QModeCallback overload, whose ok receives the mode digit, logged as
        // ok[1] and then ok[0].
        queries.handle("1AM", (QModeCallback) pending(queries));
        queries.handle("0AM", (QModeCallback) pending(queries));
        assertEquals(asList("close", "ok[1]", "close", "ok[0]"), events);
    }
}
