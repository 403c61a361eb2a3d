/*
 * Holds the names of modules that the metrics task skips, looked up by type through
 * Project.metrics().
 */
package de.calnotec.gradle.extensions

import org.gradle.api.Project

public open class MetricsExtension {
    public var ignoreModules: List<String> = emptyList()
}

internal fun Project.metrics(): MetricsExtension = extensions.getByType(MetricsExtension::class.java)
