/*
 * Wires a unified test entry point and coverage report viewers into a multi-module Gradle build.
 * Applying the plugin to the root registers the androidMetrics and unifiedTest tasks and the
 * metrics extension. It then gives every subproject a unify extension and its own unifiedTest
 * task. After each subproject is evaluated, modules not skipped by the ignore rules get their
 * unifiedTest dependencies from applyUnifiedPlugin and one coverage task per JacocoReport from
 * addShowCoverageTask.
 */
package de.calnotec.gradle

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.LibraryPlugin
import de.calnotec.gradle.extensions.MetricsExtension
import de.calnotec.gradle.extensions.UnifyExtension
import de.calnotec.gradle.extensions.metrics
import de.calnotec.gradle.extensions.unify
import de.calnotec.gradle.tasks.MetricsTask
import de.calnotec.gradle.tasks.UnifiedTestTask
import de.calnotec.gradle.utils.runCmd
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testing.jacoco.tasks.JacocoReport
import java.io.File

public class AndroidMetricsPlugin : Plugin<ProjectInternal> {

    override fun apply(target: ProjectInternal) {
        target.tasks.register("androidMetrics", MetricsTask::class.java)
        target.tasks.register("unifiedTest", UnifiedTestTask::class.java) {
            it.group = "verification"
            it.description = "Unify test task"
        }
        target.extensions.create("metrics", MetricsExtension::class.java)

        target.subprojects { childProject ->
            childProject.extensions.create("unify", UnifyExtension::class.java)
            childProject.tasks.register("unifiedTest", UnifiedTestTask::class.java) {
                it.group = "verification"
                it.description = "Unify test task"
            }
            // Deferred until the subproject's build script has run, so its applied plugins and
            // unify settings are known. The root's metrics settings are read only at this point.
            childProject.afterEvaluate {
                val ignoreModules = target.metrics().ignoreModules
                // A listed name or any name containing "-test", such as "core-test", skips both
                // wiring steps.
                if (ignoreModules.contains(it.name) || it.name.contains("-test")) {
                    println("ignore ${it.name}")
                    return@afterEvaluate
                }
                applyUnifiedPlugin(it)
                addShowCoverageTask(it)
            }
        }
    }

    internal fun applyUnifiedPlugin(childProject: Project) {
        val dependsOnName = childProject.unify().taskName

        // named needs the unifiedTest task registered for every subproject in apply, or this
        // lookup fails.
        val unifyTask = childProject.tasks.named("unifiedTest")
        if (childProject.plugins.hasPlugin(AppPlugin::class.java) || childProject.plugins.hasPlugin(
                LibraryPlugin::class.java
            )
        ) {
            unifyTask.configure {
                // With an empty taskName, unifiedTest on an Android module gets no dependency and
                // does nothing by itself.
                if (dependsOnName.isNotEmpty()) {
                    it.dependsOn(dependsOnName)
                }
            }
        } else {
            // Only the first JacocoReport already registered at this point is used. If there is
            // none, unifiedTest runs "test" without a report.
            val jacocoTask =
                childProject.tasks.withType(JacocoReport::class.java).firstOrNull()
            unifyTask.configure {
                it.dependsOn("test")
                if (jacocoTask != null) {
                    it.finalizedBy(jacocoTask)
                }
            }
        }
    }

    internal fun addShowCoverageTask(child: Project) {

        // all also covers report tasks that already exist, so every JacocoReport gets
        // its own coverage task, e.g. "jacocoTestReport" gives "coverageJacocoTestReport".
        child.tasks.withType(JacocoReport::class.java).all {
            child.tasks.register("coverage${it.name.capitalize()}") { t ->
                t.group = "verification"
                t.dependsOn(it)

                // Android modules write the report under the report task's name, plain modules under "test"
                val taskPath = when {
                    child.plugins.hasPlugin(AppPlugin::class.java) || child.plugins.hasPlugin(
                        LibraryPlugin::class.java
                    ) -> {
                        it.name
                    }
                    child.plugins.hasPlugin(LibraryPlugin::class.java) -> {
                        "test"
                    }
                    else -> "test"
                }

                t.doLast {
                    // For an Android report task "jacocoDebugReport" this resolves to
                    // buildDir/reports/jacoco/jacocoDebugReport/html/index.html. The file is
                    // checked when the task runs, not when it is configured.
                    val reportFile = File(child.buildDir, "/reports/jacoco/${taskPath}/html/index.html")
                    if (reportFile.exists()) {
                        println("JacocoReport: file://${reportFile.absolutePath}")
                        "open ${reportFile.absolutePath}".runCmd()
                    } else {
                        println("cannot open ${reportFile.absolutePath}")
                    }
                }
            }
        }
    }
}
