package com.melvovio.app.modules.launcher;

/**
 * Home screen opened when several events exist and none is chosen yet; it is scoped to the app,
 * so Launcher shows the event picker LauncherFragment3.
 */
public class EventsLauncher extends Launcher {
}
