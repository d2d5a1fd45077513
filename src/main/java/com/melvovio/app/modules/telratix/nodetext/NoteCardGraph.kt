/*
 * Declares a NodeTextPresenter and a LoadingDialogHelper as values a graph supplies.
 */
package com.melvovio.app.modules.telratix.nodetext

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface NoteCardGraph {
    val component: NodeTextPresenter

    val appComponent: LoadingDialogHelper
}
