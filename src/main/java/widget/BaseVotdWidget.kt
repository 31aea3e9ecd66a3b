package widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import landatro.bible.app.MainActivity
import landatro.bible.app.R

/*
 * Verse-of-the-day widget: shows its title and opens today's verse in MainActivity when tapped.
 */
open class BaseVotdWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("landatrobible://app/today"), context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates, and
        // FLAG_IMMUTABLE stops the receiver from changing its link.
        val tap = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.votd_widget)
            views.setOnClickPendingIntent(R.id.votd_widget, tap)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
