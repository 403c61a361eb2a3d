/*
 * Runs a string as a process and waits for it to end: the first word is the program, and all the
 * rest goes as one argument.
 */
package de.calnotec.gradle.utils

internal fun String.runCmd() {
    ProcessBuilder(split(" ", limit = 2)).inheritIO().start().waitFor()
}
