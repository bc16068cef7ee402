/*
 * At process start, initialises Prefs with the application context, registers a silent
 * notification channel with id climate_link, then starts ClimateService.
 */
package vn.torlavio.climate

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.settings.Prefs

/**
 * Khởi tạo ứng dụng: dựng kênh thông báo rồi bật dịch vụ.
 */
class LuxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        val mgr = getSystemService(NotificationManager::class.java)
        // NotificationManager accepts re-creating an existing channel id, so running this on every
        // start is harmless.
        mgr.createNotificationChannel(
            NotificationChannel(
                "climate_link",
                getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_MIN   // im lặng
            )
        )
        ClimateService.start(this)
    }
}
