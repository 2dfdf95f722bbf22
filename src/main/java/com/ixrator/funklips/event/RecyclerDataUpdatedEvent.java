/*
 * Carries no data; receivers react to its type alone.
 */
package com.ixrator.funklips.event;

public class RecyclerDataUpdatedEvent {
    public RecyclerDataUpdatedEvent(){}
}
