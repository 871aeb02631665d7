/*
 * Maps animation progress to a scale that springs past its target.
 */
package com.github.shadowsocks.widget

import android.view.animation.Interpolator
import kotlin.math.pow
import kotlin.math.sin

/**
 * A damped spring: overshoots, then settles at 1. A smaller factor gives faster swings.
 */
class SpringScaleInterpolator(private val factor: Float) : Interpolator {
    /**
     * Example: input 0 gives sin(-π/2)+1 = 0; by input 1 the swing is scaled by 2^-10, leaving the
     * result within 0.001 of 1.
     */
    override fun getInterpolation(input: Float) =
        (2.0.pow(-10.0 * input) * sin((input - factor / 4) * (2 * Math.PI) / factor) + 1).toFloat()
}
