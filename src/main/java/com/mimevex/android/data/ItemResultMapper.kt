/*
 * Function object that applies one upload result to a queue item by passing its captured values to
 * MimeVexUploadWorker.processItem.
 */
package com.mimevex.android.data

internal class ItemResultMapper(
    private val name: String,
    private val result: FotoYuUploadService.UploadResult,
    private val value: Long,
    private val index: Int,
) : (QueueStore.Item) -> QueueStore.Item {
    override fun invoke(item: QueueStore.Item): QueueStore.Item {
        return MimeVexUploadWorker.processItem(name, result, value, index, item)
    }
}
