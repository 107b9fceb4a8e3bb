/*
 * Content-type function that returns null for every item it is given.
 */
package com.mimevex.android

private object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
