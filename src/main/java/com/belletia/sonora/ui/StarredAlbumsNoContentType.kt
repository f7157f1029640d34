/*
 * Content type function that returns null for any item it receives.
 */
package com.belletia.sonora.ui

object StarredAlbumsNoContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Nothing? = null
}
