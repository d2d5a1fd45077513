/*
 * Wraps a list of user records that must be assigned before use.
 */
package com.melvovio.app.modules.telratix.api.session

import com.melvovio.app.modules.telratix.api.session.model.UserRecord

open class UserRecordList {
    lateinit var users: List<UserRecord>
}
