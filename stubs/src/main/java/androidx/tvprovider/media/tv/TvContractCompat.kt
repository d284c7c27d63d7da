/*
 * Stand-in for androidx.tvprovider:tvprovider's TvContractCompat, which no registry serves here.
 * It holds only the members this app calls and hands each on to the framework's
 * android.media.tv.TvContract, which does the real work.
 */
package androidx.tvprovider.media.tv

import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns

object TvContractCompat {

    /**
     * Hands off to the framework method, which exists only from API 26; the library's
     * TvContractCompat builds this preview-programs URI itself and so also works below API 26.
     */
    @JvmStatic
    fun buildPreviewProgramsUriForChannel(channelId: Long): Uri =
        TvContract.buildPreviewProgramsUriForChannel(channelId)

    object Channels {
        @JvmField
        val CONTENT_URI: Uri = TvContract.Channels.CONTENT_URI
        const val _ID = BaseColumns._ID
        const val COLUMN_DISPLAY_NAME = TvContract.Channels.COLUMN_DISPLAY_NAME
        const val COLUMN_PACKAGE_NAME = TvContract.Channels.COLUMN_PACKAGE_NAME
    }

    object PreviewPrograms {
        const val _ID = BaseColumns._ID
        const val COLUMN_TITLE = TvContract.PreviewPrograms.COLUMN_TITLE
        const val COLUMN_POSTER_ART_URI = TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI
        const val COLUMN_INTENT_URI = TvContract.PreviewPrograms.COLUMN_INTENT_URI
        const val COLUMN_SHORT_DESCRIPTION = TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION
        const val COLUMN_START_TIME_UTC_MILLIS = TvContract.PreviewPrograms.COLUMN_START_TIME_UTC_MILLIS
        const val COLUMN_END_TIME_UTC_MILLIS = TvContract.PreviewPrograms.COLUMN_END_TIME_UTC_MILLIS
    }

    object WatchNextPrograms {
        @JvmField
        val CONTENT_URI: Uri = TvContract.WatchNextPrograms.CONTENT_URI
        const val _ID = BaseColumns._ID
        const val COLUMN_TITLE = TvContract.WatchNextPrograms.COLUMN_TITLE
        const val COLUMN_POSTER_ART_URI = TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI
        const val COLUMN_INTENT_URI = TvContract.WatchNextPrograms.COLUMN_INTENT_URI
        const val COLUMN_SHORT_DESCRIPTION = TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION
        const val COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS =
            TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS
    }
}
