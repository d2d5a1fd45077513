/*
 * Exposes the NodeDetailPresenter and a LoadingDialogHelper that NoteCardFragment reads from its
 * built graph.
 */
package com.melvovio.app.modules.telratix.nodetext

import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import javax.inject.Singleton

@Singleton
interface NoteCardComponent {
    val presenter: NodeDetailPresenter

    val appComponent: LoadingDialogHelper
}
