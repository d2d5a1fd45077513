package com.melvovio.app.modules.agenda;

/**
 * Process-wide switch that holds back the My Agenda sync while it is blocked.
 */
public class AgendaSyncState {
    private static AgendaSyncState instance;
    private boolean syncBlocked;

    public static synchronized AgendaSyncState getInstance() {
        if (instance == null)
            instance = new AgendaSyncState();
        return instance;
    }

    public boolean isSyncBlocked() {
        return syncBlocked;
    }
}
