/*
 * Ignores its argument and returns null for every item.
 */
package com.mimevex.android

object LicenseItemsNoKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
