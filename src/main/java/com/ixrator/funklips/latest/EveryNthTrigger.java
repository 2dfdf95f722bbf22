/*
 * Counts calls to tick and invokes the callback on every thirteenth one, then resets the count so
 * the next call fires thirteen ticks later.
 */
package com.ixrator.funklips.latest;

public class EveryNthTrigger {

    private Callback listener;
    private int counter = 0;

    public EveryNthTrigger(Callback listener) {
        this.listener = listener;
    }

    public void tick() {
        counter++;

        // Trigger on every 13th tick
        if(counter == 13) {
            listener.onTriggered();
            counter = 0;
        }
    }

    public interface Callback {
        void onTriggered();
    }
}
