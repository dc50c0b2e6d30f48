package us.lordelin.gamepadnighttv.input

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import org.robolectric.Shadows.shadowOf

private val axes = listOf(
    MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
    MotionEvent.AXIS_RX, MotionEvent.AXIS_RY, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
)

/** A motion event from a gamepad whose axes all range -1..1 with a flat band of 0.1. */
fun joystick(vararg values: Pair<Int, Float>, source: Int = InputDevice.SOURCE_JOYSTICK): MotionEvent {
    val device = InputDevice.Builder().setId(3).setSources(InputDevice.SOURCE_JOYSTICK).apply {
        axes.forEach { addMotionRange(it, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f) }
    }.build()
    val coords = MotionEvent.PointerCoords().apply { values.forEach { (axis, value) -> setAxisValue(axis, value) } }
    val now = SystemClock.uptimeMillis()
    return MotionEvent.obtain(
        now, now, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(coords),
        0, 0, 1f, 1f, 3, 0, source, 0,
    ).also { shadowOf(it).setDevice(device) }
}
