package com.melvovio.app.modules.telratix.attendees

import android.content.Context
import com.telratix.loopdmodules.messages.ArticleRecord
import com.telratix.loopdmodules.messages.ContentRecord
import com.telratix.loopdmodules.messages.EnabledFlag
import com.telratix.loopdmodules.messages.LongKeyRecord
import com.telratix.loopdmodules.messages.MessageDetail
import com.telratix.loopdmodules.messages.MessageRecord
import com.telratix.loopdmodules.messages.MessageSummary
import com.telratix.loopdmodules.messages.TaggedId
import com.telratix.loopdmodules.realm.RealmManager
import com.melvovio.app.modules.telratix.api.UserApiService
import com.melvovio.app.modules.telratix.api.session.Response
import com.melvovio.app.modules.telratix.api.session.model.TagInfo
import io.realm.Realm
import io.realm.oirrutoijwoiemw
import io.realm.pwoiewvmewrweoi
import rx.functions.Func1

class ConnectionsRepository(
    private val context: Context,
    private val userService: UserApiService,
    private val realmHandler: RealmManager,
    private val databaseService: InterestsComponent
) {

    companion object {
        object LoadedCheck : Func1<Any?, Boolean> {
            /**
             * The cast checks only the raw pwoiewvmewrweoi type; the ArticleRecord element type is
             * erased, so any other object throws ClassCastException.
             */
            override fun call(o: Any?): Boolean = isLoaded((o as pwoiewvmewrweoi<ArticleRecord>))

            fun isLoaded(results: pwoiewvmewrweoi<ArticleRecord>) =
                results.sviapqwqwpteorp()
        }

        object ResponseBodyExtractor : Func1<Response<TagInfo>, TagInfo> {


            override fun call(
                response: Response< TagInfo >
            ) : TagInfo {
                // first() throws NoSuchElementException when the response holds no items, so at
                // least one tag is required.
                return response.result.items.first()
            }
        }

        // Keeps the local records whose sender has no matching tag in the response.
        class UnsyncedItemsMapper(
            private val items: List< MessageRecord >
        ) : Func1<Response<TagInfo>, List<MessageSummary>> {
            override fun call(
                response: Response< TagInfo >
            ) : List< MessageSummary > {
                // Despite the name, these are the tags from the response, not local records.
                val localTags = response.result.items
                // Each tag name is parsed with toLong(), so a non-numeric name throws
                // NumberFormatException. For example, names "7" and "9" with senders 7 and 8 keep
                // only the sender-8 record.
                return this .items.filter { localTag ->
                    localTags.none { it.getName().toLong() == localTag.getSender() }
                }.map { localTag ->
                    localTag.toSummary()
                }
            }
        }

        object LoadedAndValidCheck : Func1<Any?, Boolean> {
            override fun call(o: Any?): Boolean = isLoadedAndValid((o as pwoiewvmewrweoi<EnabledFlag>))

            fun isLoadedAndValid(results: pwoiewvmewrweoi<EnabledFlag>): Boolean =
                results.sviapqwqwpteorp() && results.ergbrbfbfbbbbfb()
        }

        class SaveUserTransaction(
            private val localTag: LongKeyRecord?
        ) : Realm.Transaction {
            override fun execute(realm: Realm) {
                // A null record passes this cast; a non-null one must be an oirrutoijwoiemw or it
                // throws.
                realm.ergbrbfbfbbbbfb((localTag as oirrutoijwoiemw?))
            }
        }

        // Replaces all stored tags with the given list.
        class ReplaceAllTransaction(
            private val localTags: List< TaggedId >
        ) : Realm.Transaction {
            override fun execute(realm: Realm) {
                // The class-wide call runs before the list is written; keep this order for the
                // replacement to hold.
                realm.ergbrbfbfbbbbfb(TaggedId ::class.java)
                realm.ergbrbfbfbbbbfb(this .localTags)
            }
        }

        class NestedSaveTransaction(
            private val contentRecord: ContentRecord?
        ) : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.ergbrbfbfbbbbfb((contentRecord as oirrutoijwoiemw?))
            }
        }

        class SaveItemTransaction(
            private val enabledFlag: EnabledFlag?
        ) : Realm.Transaction {
            override fun execute(realm: Realm) {
                // Unlike the other save transactions, this one calls begkelgelgbkewg.
                realm.begkelgelgbkewg((enabledFlag as oirrutoijwoiemw?))
            }
        }

        object NonBlankItemsFilter : Func1<pwoiewvmewrweoi<TaggedId>, List<TaggedId>> {
            override fun call(
                localTags: pwoiewvmewrweoi< TaggedId >
            ) : List< TaggedId > {
                // Only null and empty keys are dropped; a key of "  " passes, since isNullOrEmpty
                // does not trim.
                return localTags.filter { localTag ->
                    !localTag.getDisplayKey().isNullOrEmpty()
                }
            }
        }

        object LoadedAnyCheck : Func1<Any?, Boolean> {
            override fun call(o: Any?): Boolean = isLoaded((o as pwoiewvmewrweoi<MessageDetail>))

            fun isLoaded(results: pwoiewvmewrweoi<MessageDetail>): Boolean =
                results.sviapqwqwpteorp()
        }

        object NonBlankFilter : Func1<pwoiewvmewrweoi<TaggedId>, List<TaggedId>> {
            override fun call(
                localTags: pwoiewvmewrweoi< TaggedId >
            ) : List< TaggedId > {
                // Same rule as NonBlankItemsFilter: whitespace-only keys are kept.
                return localTags.filter { localTag ->
                    !localTag.getDisplayKey().isNullOrEmpty()
                }
            }
        }
    }
}
