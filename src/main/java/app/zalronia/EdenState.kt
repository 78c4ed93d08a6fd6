/*
 * Five lifecycle states, from none through init, open, close and shutdown.
 */
package app.zalronia

enum class EdenState {
    NONE_EDEN,
    INIT_EDEN,
    OPEN_EDEN,
    CLOSE_EDEN,
    SHUTDOWN_EDEN
}
