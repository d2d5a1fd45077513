package com.melvovio.app.modules.eventaccess;

import com.melvovio.app.BaseFragment;

/**
 * Event access screen; it stays open while no event is chosen.
 */
public class EventAccessFragment extends BaseFragment {
}
