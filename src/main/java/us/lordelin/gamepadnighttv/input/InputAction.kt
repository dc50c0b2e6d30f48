/*
 * Lists the ten device-independent inputs that key codes and joystick motion are mapped to.
 */
package us.lordelin.gamepadnighttv.input

enum class InputAction {
    MOVE_UP,
    MOVE_DOWN,
    MOVE_LEFT,
    MOVE_RIGHT,
    CONFIRM,
    BACK,
    PRIMARY,
    SECONDARY,
    PAUSE,
    START,
}
