package app.ads

import android.content.Context
import com.galbevel.studio.olotto.MyApplication
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Builds a banner for one of the app's banner ad units: type 0 the main banner, 1 the content
 * banner (news, videos, summaries), 2 the Malaysian and Lao results banner.
 */
class AdBannerBuilder(
    private val context: Context,
    private val type: Int,
    private val size: AdSize = AdSize.SMART_BANNER
) {

    fun build(): AdView {
        val adView = AdView(context)
        adView.setAdSize(size)
        adView.setAdUnitId(
            when (type) {
                1 -> MyApplication.bannerContentAdUnitId
                2 -> MyApplication.bannerMalayAdUnitId
                else -> MyApplication.bannerAdUnitId
            }
        )
        return adView
    }
}
