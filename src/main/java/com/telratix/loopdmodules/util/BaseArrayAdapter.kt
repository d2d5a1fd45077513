/*
 * Generic ArrayAdapter base that passes the objects list with layout resource id 0.
 */
package com.telratix.loopdmodules.util

import android.content.Context
import android.widget.ArrayAdapter

abstract class BaseArrayAdapter<T>(context: Context, objects: List<T>) : ArrayAdapter<T>(context, 0, objects)
