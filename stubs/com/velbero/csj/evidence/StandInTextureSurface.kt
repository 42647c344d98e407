/*
 * STAND-IN for the surface a device gives a TextureView. Robolectric's TextureView never makes one
 * (a device makes it at the view's first hardware-accelerated draw, which Robolectric never does),
 * so a listener that waits for onSurfaceTextureAvailable never runs. This shadow makes the view's
 * SurfaceTexture once the view is attached and laid out, and hands it to the listener with the
 * view's size. The view's own detach code then calls onSurfaceTextureDestroyed. Nothing is drawn
 * on the texture. Registered for every test in robolectric.properties.
 */
package com.velbero.csj.evidence

import android.graphics.SurfaceTexture
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(TextureView::class)
class StandInTextureSurface : ShadowTextureView() {
    @RealObject
    private lateinit var view: TextureView

    @Implementation
    protected fun onAttachedToWindow() {
        reflector(TextureViewReflector::class.java, view).onAttachedToWindow()
        offerSurface()
    }

    @Implementation
    protected fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        reflector(TextureViewReflector::class.java, view).onSizeChanged(width, height, oldWidth, oldHeight)
        offerSurface()
    }

    /** Once the view is attached and has a size, and has no surface yet. */
    private fun offerSurface() {
        if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0 || view.isAvailable) return
        val texture = SurfaceTexture(0)
        ReflectionHelpers.setField(view, "mSurface", texture)
        view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
    }

    @ForType(TextureView::class)
    private interface TextureViewReflector {
        @Direct
        fun onAttachedToWindow()

        @Direct
        fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int)
    }
}
