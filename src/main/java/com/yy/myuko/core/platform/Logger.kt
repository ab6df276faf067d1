/*
 * Creates a Kermit logger that tags every message with the given tag.
 */
package com.yy.myuko.core.platform

import co.touchlab.kermit.Logger

fun logger(tag: String): Logger = Logger.withTag(tag)
