/*
 * Empty open class with no members, which other classes may extend.
 */
package com.melvovio.app.modules.telratix.api.session

open class Placeholder
