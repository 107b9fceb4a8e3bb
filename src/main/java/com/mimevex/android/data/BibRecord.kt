/*
 * Immutable record of one uploaded photo: its source, tree and event links, detected bib
 * candidates, and analysis and sync status, with defaults for every field after uploadedAt, so a
 * record needs only identity, source and upload time.
 */
package com.mimevex.android.data

data class BibRecord(
    val id: String,
    val ownerKey: String,
    val uri: String,
    val fileName: String,
    val treeName: String,
    val uploadedAt: Long,
    val analyzedAt: Long = 0L,
    val status: String = "Menunggu",
    val candidates: List<BibCandidate> = emptyList(),
    val message: String = "",
    val sourceProvider: String = "",
    val sourceRef: String = "",
    val treeId: String = "",
    val previewUrl: String = "",
    val originalUrl: String = "",
    val runnerEventSlug: String = "",
    val runnerEventName: String = "",
    val runnerSyncStatus: String = "Belum disinkronkan",
    val runnerSyncMessage: String = ""
)
