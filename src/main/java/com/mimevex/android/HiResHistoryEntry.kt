/*
 * Immutable value recording one history entry with its owner, content, title, type, status and
 * time.
 */
package com.mimevex.android

data class HiResHistoryEntry(val owner: String, val contentId: String, val title: String, val type: String, val status: String, val time: Long)
