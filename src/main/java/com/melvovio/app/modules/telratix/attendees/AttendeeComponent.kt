/*
 * Declares one accessor for a ConnectionsRepository on an interface annotated as a singleton.
 */
package com.melvovio.app.modules.telratix.attendees

import javax.inject.Singleton

@Singleton
interface AttendeeComponent {

    fun getAttendeeRepository(): ConnectionsRepository
}
