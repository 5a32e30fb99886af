package help.nacodex.app

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * A host-side stand-in for what a device does before Application.onCreate: Robolectric creates no manifest provider,
 * so NxApp.onCreate first creates the manifest's androidx.startup InitializationProvider (which runs the initializers
 * its meta-data names, WorkManager's among them) and then runs as written. NxApp is final, hence a shadow, not a
 * subclass: name it in @Config(shadows = ...).
 */
@Implements(NxApp::class)
class ShadowNxApp : ShadowApplication() {
    @RealObject private lateinit var nxApp: NxApp

    @Implementation protected fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${nxApp.packageName}.androidx-startup")
        reflector(Real::class.java, nxApp).onCreate()
    }

    @ForType(NxApp::class) private interface Real { @Direct fun onCreate() }
}
