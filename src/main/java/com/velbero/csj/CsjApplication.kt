package com.velbero.csj

import dagger.hilt.android.HiltAndroidApp

/**
 * Application class whose Hilt annotation makes it the root of app-wide dependency injection.
 */
@HiltAndroidApp
class CsjApplication : Hilt_CsjApplication()
