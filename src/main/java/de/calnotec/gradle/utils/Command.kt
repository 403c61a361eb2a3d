package de.calnotec.gradle.utils

internal fun String.runCmd() {
    ProcessBuilder(split(" ")).inheritIO().start().waitFor()
}
