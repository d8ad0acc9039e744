package com.briroza.freeresso;

/** The controls a player offers beyond play and pause. */
public interface MediaControls {
    enum ControlType { SEEK_TO }

    boolean supports(ControlType control);

    void seekTo(int msec);
}
