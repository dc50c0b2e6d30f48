package us.lordelin.gamepadnighttv.input

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputActionNormalizerTest {
    private val normalizer = InputActionNormalizer()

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
