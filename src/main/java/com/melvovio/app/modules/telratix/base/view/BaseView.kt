/*
 * Declares an empty interface with no members.
 */
package com.melvovio.app.modules.telratix.base.view

interface BaseView
