// The host's part for runs and tests under Robolectric (Android itself is not rebuilt): attaches
// the stand-ins and creates ClimateService the way Android would after LuxApp starts it.
package vn.torlavio.climate.stubs

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import vn.torlavio.climate.service.ClimateService

object Host {
    private var service: ServiceController<ClimateService>? = null

    /** Plugs in the Mega (unless [mega] is false), the FYT service and the Lux server, then runs ClimateService. */
    fun attach(app: Application, mega: Boolean = true, permission: Boolean = true): Mega? {
        LuxServer.start()
        FytHost.attach(app)
        val m = if (mega) Mega.attach(app, permission) else null
        service = Robolectric.buildService(ClimateService::class.java).create()
        return m
    }

    /** Stops ClimateService, as Android does when the app goes away. */
    fun detach() {
        service?.destroy()
        service = null
    }

    /** Runs the main looper (its clock moving on as time passes) until [cond] holds; false after [ms] of real time. */
    fun await(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return true
            Thread.sleep(10)
        }
        return false
    }
}
