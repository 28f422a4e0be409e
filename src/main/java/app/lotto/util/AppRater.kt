package app.lotto.util

import android.app.Activity
import android.content.Context
import com.galbevel.studio.olotto.MainActivity
import com.galbevel.studio.olotto.MyApplication

/**
 * Counts the app's launches of its screens in "launch_count" and, every launches_unit_prompt
 * launches, asks for a rating with the Play in-app review that the splash prepared, when the
 * remote ratedialog_style is "1".
 */
object AppRater {

    fun shouldShowRate(context: Context) {
        val prefs = context.getSharedPreferences("appraterthai_octoboy", Context.MODE_PRIVATE)
        val launchCount = prefs.getLong("launch_count", 0) + 1
        prefs.edit().putLong("launch_count", launchCount).apply()

        val unit = MyApplication.launchesUnitPrompt?.toLongOrNull() ?: return
        val manager = MainActivity.accessors.reviewManager
        val info = MainActivity.accessors.reviewInfo
        if (unit > 0 && launchCount % unit == 0L && MyApplication.rateDialogStyle == "1"
            && context is Activity && manager != null && info != null
        ) {
            manager.launchReviewFlow(context, info)
        }
    }
}
