/*
 * Turns Android key and joystick motion events into InputAction values. Key events map one key
 * code to at most one action. Motion events are first reduced to a GamepadMotionSnapshot, in which
 * each axis inside the device's flat band reads as zero. The stronger of the stick and the hat on
 * each axis is then compared against ±0.35 to give movement actions. Events from sources other
 * than a joystick yield no actions. The class keeps no state between calls.
 */
package us.lordelin.gamepadnighttv.input

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs

class InputActionNormalizer {
    /**
     * Arrow and D-pad keys share the movement actions with W, A, S and D. Any key code not listed
     * here returns null.
     */
    fun fromKeyEvent(event: KeyEvent): InputAction? = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_W -> InputAction.MOVE_UP
        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_S -> InputAction.MOVE_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_A -> InputAction.MOVE_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_D -> InputAction.MOVE_RIGHT
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        -> InputAction.CONFIRM
        // The gamepad B button and Escape both produce the same BACK action as the system back
        // key.
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_ESCAPE,
        -> InputAction.BACK
        // The gamepad A button maps to PRIMARY, not CONFIRM. Only D-pad center and the two Enter
        // keys confirm.
        KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_BUTTON_A,
        -> InputAction.PRIMARY
        KeyEvent.KEYCODE_BUTTON_X,
        -> InputAction.SECONDARY
        KeyEvent.KEYCODE_BUTTON_START,
        -> InputAction.START
        // Select and Menu both give PAUSE, while Start gives the separate START action.
        KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_MENU,
        -> InputAction.PAUSE
        else -> null
    }

    /**
     * The result holds at most one horizontal and one vertical move, because x cannot be both ≤
     * -0.35 and ≥ 0.35. A diagonal gives two actions: x = -0.6, y = 0.5 yields MOVE_LEFT then
     * MOVE_DOWN, in insertion order.
     */
    fun fromMotionEvent(event: MotionEvent): Set<InputAction> {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            return emptySet()
        }

        val snapshot = snapshotFromMotionEvent(event)
        val actions = linkedSetOf<InputAction>()
        // The stick or the hat is used, whichever is pushed farther, and ties go to the stick. For
        // example, leftX = 0.2 and hatX = -1 gives x = -1 and so MOVE_LEFT. The snapshot's rightX
        // and rightY never drive movement here.
        val x = if (abs(snapshot.leftX) >= abs(snapshot.hatX)) snapshot.leftX else snapshot.hatX
        val y = if (abs(snapshot.leftY) >= abs(snapshot.hatY)) snapshot.leftY else snapshot.hatY

        // Negative Y is up on Android joystick axes. A reading must reach 0.35 in magnitude, so
        // values from 0 to 0.34 produce nothing.
        if (x <= -0.35f) {
            actions += InputAction.MOVE_LEFT
        }
        if (x >= 0.35f) {
            actions += InputAction.MOVE_RIGHT
        }
        if (y <= -0.35f) {
            actions += InputAction.MOVE_UP
        }
        if (y >= 0.35f) {
            actions += InputAction.MOVE_DOWN
        }
        return actions
    }

    /**
     * Reads eight axes, each zeroed inside its flat band. The Z and RZ axes compete with X and Y
     * for the left stick, and whichever has the larger magnitude wins. RX and RY form the right
     * stick.
     */
    fun snapshotFromMotionEvent(event: MotionEvent): GamepadMotionSnapshot {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            return GamepadMotionSnapshot(0f, 0f, 0f, 0f, 0f, 0f)
        }

        val leftX = event.centeredAxis(MotionEvent.AXIS_X)
        val leftY = event.centeredAxis(MotionEvent.AXIS_Y)
        val rightStickX = event.centeredAxis(MotionEvent.AXIS_Z)
        val rightStickY = event.centeredAxis(MotionEvent.AXIS_RZ)
        val rightX = event.centeredAxis(MotionEvent.AXIS_RX)
        val rightY = event.centeredAxis(MotionEvent.AXIS_RY)
        val hatX = event.centeredAxis(MotionEvent.AXIS_HAT_X)
        val hatY = event.centeredAxis(MotionEvent.AXIS_HAT_Y)

        // Example: leftX = 0.1 and Z = 0.8 give combinedLeftX = 0.8. Because combinedLeftX then
        // differs from leftX, the Z value is kept out of rightX below.
        val combinedLeftX = if (abs(leftX) >= abs(rightStickX)) leftX else rightStickX
        val combinedLeftY = if (abs(leftY) >= abs(rightStickY)) leftY else rightStickY

        // An axis already used for the left stick does not also feed the right stick.
        return GamepadMotionSnapshot(
            leftX = combinedLeftX,
            leftY = combinedLeftY,
            rightX = maxByMagnitude(rightX, rightStickX.takeIf { combinedLeftX == leftX } ?: 0f),
            rightY = maxByMagnitude(rightY, rightStickY.takeIf { combinedLeftY == leftY } ?: 0f),
            hatX = hatX,
            hatY = hatY,
        )
    }

    /**
     * Returns 0 when the event has no device, or when the device reports no motion range for this
     * axis and source. Otherwise a value whose magnitude does not exceed range.flat is zeroed.
     * With flat = 0.1, a reading of 0.08 or 0.1 becomes 0, and 0.15 passes through.
     */
    private fun MotionEvent.centeredAxis(axis: Int): Float {
        val inputDevice = device ?: return 0f
        val range = inputDevice.getMotionRange(axis, source) ?: return 0f
        val value = getAxisValue(axis)
        return if (abs(value) > range.flat) value else 0f
    }

    /**
     * Ties keep primary, so equal magnitudes of opposite sign return primary's sign.
     */
    private fun maxByMagnitude(primary: Float, secondary: Float): Float =
        if (abs(primary) >= abs(secondary)) primary else secondary
}
