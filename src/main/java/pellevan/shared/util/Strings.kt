/*
 * Gives a shared helper that returns an empty String.
 */
package pellevan.shared.util

fun getEmptyString(): String = ""
