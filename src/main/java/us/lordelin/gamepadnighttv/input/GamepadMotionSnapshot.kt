/*
 * Holds six float axis readings: left stick, right stick and hat, each as an X and a Y value.
 */
package us.lordelin.gamepadnighttv.input

data class GamepadMotionSnapshot(
    val leftX: Float,
    val leftY: Float,
    val rightX: Float,
    val rightY: Float,
    val hatX: Float,
    val hatY: Float,
)
