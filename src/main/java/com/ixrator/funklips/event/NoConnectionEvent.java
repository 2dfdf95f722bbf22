package com.ixrator.funklips.event;

public class NoConnectionEvent {
    public NoConnectionEvent(){}
}
