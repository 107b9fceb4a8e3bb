package com.mimevex.android.data

class FotoYuApi {

    data class TreeDownloadRank(
        val rank: Int,
        val photographerName: String,
        val downloadCount: Int,
        val photoCount: Int,
    )

    data class TreeDownloadRanking(
        val treeId: String,
        val treeName: String,
        val pagesRead: Int,
        val scanLimitReached: Boolean,
        val matchedPhotoCount: Int,
        val totalDownloads: Int,
        val unattributedDownloads: Int,
        val metricsAvailable: Boolean,
        val observedMetricFields: List<String>,
        val observedAssociationFields: List<String>,
        val message: String,
        val rows: List<TreeDownloadRank>,
    )

    /**
     * profilePhotoUrl is the only field with a default, so callers may omit it.
     */
    data class Tree(
        val id: String,
        val tagId: String,
        val name: String,
        val alias: String,
        val bio: String,
        val categoryName: String,
        val status: String,
        val hostFee: Double,
        val coverUrl: String,
        val eventStartDate: String,
        val locationName: String,
        val locationJson: String,
        val profilePhotoUrl: String = "",
    )

    /**
     * Only ok and message are required; results and total default to an empty list and zero, so a
     * result can be built without them.
     */
    data class TreeSearchResult(
        val ok: Boolean,
        val message: String,
        val results: List<Tree> = emptyList(),
        val total: Int = 0,
    )

}
