/*
 * Default item lambda that returns null for every item, ignoring its argument.
 */
package com.mimevex.android

object NullItemLambda : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
