/*
 * Rx mapper that drops users whose id repeats an earlier one. It changes the passed object's users
 * in place and returns that same object.
 */
package com.melvovio.app.modules.telratix.attendees

import com.melvovio.app.modules.telratix.api.session.UserRecordList
import rx.functions.Func1

internal object DistinctByIdMapper: Func1<UserRecordList, UserRecordList> {
    // Keeps only the first user for each numeric id.
    override fun call(userRecordList: UserRecordList): UserRecordList {
        val users = userRecordList.users
        val seen = HashSet<Long>()
        // The check runs before the add, so ids 5, 7, 5 keep the first 5 and the 7 and drop the
        // second 5, in their original order.
        return userRecordList.apply { this.users = users.asIterable().filterNot { seen.contains(it.id.toLong()).also { contains -> if (!contains) seen.add(it.id.toLong()) } } }
    }
}
