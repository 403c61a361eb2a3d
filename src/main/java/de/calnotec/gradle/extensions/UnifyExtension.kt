/*
 * Holds a task name for a project, looked up by type through Project.unify(), which fails if no
 * such extension was registered.
 */
package de.calnotec.gradle.extensions

import org.gradle.api.Project

public open class UnifyExtension {
    public var taskName: String = ""
}

internal fun Project.unify(): UnifyExtension = extensions.getByType(UnifyExtension::class.java)
