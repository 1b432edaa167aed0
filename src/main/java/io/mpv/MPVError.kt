/*
 * An unchecked exception that carries only a message.
 */
package io.mpv

class MPVError(message: String) : RuntimeException(message)
