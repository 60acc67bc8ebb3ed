package com.galvano.platform.account.ui.common;

/**
 * Events a Galvano view reports to its owner.
 */
public interface GalvanoViewEventListener {

    enum GalvanoViewEvent {
        /** The user agreed to the terms. */
        SUCCESS_AGREEMENT
    }

    void onReceiveEvent(GalvanoViewEvent event);
}
