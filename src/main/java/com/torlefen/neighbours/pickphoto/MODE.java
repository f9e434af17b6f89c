package com.torlefen.neighbours.pickphoto;

/**
 * Enumerates the different app touch modes.
 *
 */
enum MODE {
    /**
     * Not doing anything.
     */
    NONE,

    /**
     * Dragging.
     */
    DRAG,

    /**
     * Two finger zoom.
     */
    ZOOM
}
