package base

import android.app.Application

/**
 * The application class the app's own application (MyApplication) builds on.
 */
open class BaseApplication : Application()
