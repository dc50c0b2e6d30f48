package us.lordelin.gamepadnighttv.input

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputActionNormalizerTest {
    private val normalizer = InputActionNormalizer()
    private val axes = listOf(
        MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_RX, MotionEvent.AXIS_RY, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
    )

    private fun joystick(vararg values: Pair<Int, Float>): MotionEvent {
        val device = InputDevice.Builder().setId(3).setSources(InputDevice.SOURCE_JOYSTICK).apply {
            axes.forEach { addMotionRange(it, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f) }
        }.build()
        val coords = MotionEvent.PointerCoords().apply { values.forEach { (axis, value) -> setAxisValue(axis, value) } }
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(
            now, now, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(coords),
            0, 0, 1f, 1f, 3, 0, InputDevice.SOURCE_JOYSTICK, 0,
        ).also { shadowOf(it).setDevice(device) }
    }

    @Test
    fun readingsInsideTheFlatBandAreCentered() {
        val snapshot = normalizer.snapshotFromMotionEvent(joystick(MotionEvent.AXIS_X to 0.08f, MotionEvent.AXIS_Y to 0.3f))
        assertEquals(GamepadMotionSnapshot(0f, 0.3f, 0f, 0f, 0f, 0f), snapshot)
        assertEquals(emptySet<InputAction>(), normalizer.fromMotionEvent(joystick(MotionEvent.AXIS_Y to 0.3f)))
    }

    @Test
    fun theLargerOfStickAndHatWinsAndTiesGoToTheStick() {
        assertEquals(
            setOf(InputAction.MOVE_RIGHT, InputAction.MOVE_UP),
            normalizer.fromMotionEvent(joystick(MotionEvent.AXIS_X to -0.5f, MotionEvent.AXIS_HAT_X to 1f, MotionEvent.AXIS_HAT_Y to -1f)),
        )
        assertEquals(
            setOf(InputAction.MOVE_DOWN),
            normalizer.fromMotionEvent(joystick(MotionEvent.AXIS_Y to 0.5f, MotionEvent.AXIS_HAT_Y to -0.5f)),
        )
    }

    @Test
    fun zAndRzTakeTheLeftStickOnlyWhenLargerAndElseFeedTheRightStick() {
        val zWins = normalizer.snapshotFromMotionEvent(joystick(MotionEvent.AXIS_X to 0.4f, MotionEvent.AXIS_Z to -0.9f, MotionEvent.AXIS_RX to 0.2f))
        assertEquals(-0.9f, zWins.leftX)
        assertEquals(0.2f, zWins.rightX)

        val xWins = normalizer.snapshotFromMotionEvent(joystick(MotionEvent.AXIS_Y to 0.9f, MotionEvent.AXIS_RZ to -0.6f, MotionEvent.AXIS_RY to 0.3f))
        assertEquals(0.9f, xWins.leftY)
        assertEquals(-0.6f, xWins.rightY)
    }
}
