/*
 * Exposes a TagsPresenter from a singleton-scoped dependency graph.
 */
package com.melvovio.app.modules.telratix.interests.fragment

import javax.inject.Singleton

@Singleton
interface TagsComponent {
    fun tagsPresenter(): TagsPresenter
}
