/*
 * Callback through which clock fragments report a type code and their new state.
 */
package com.dalvefen.sg.partner.ui.clock;

public interface ClockFragmentsStateChangeListener {
    void onStateChanged(int type, int state);
}
