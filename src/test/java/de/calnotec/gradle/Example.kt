// Stands in for Gradle: makes the root and its modules as their build scripts would.
package de.calnotec.gradle

import com.android.build.gradle.BaseExtension
import de.calnotec.gradle.extensions.metrics
import de.calnotec.gradle.extensions.unify
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testing.jacoco.tasks.JacocoReport
import java.io.File
import kotlin.system.exitProcess

/**
 * Builds a root with five modules under dir and applies the metrics plugin to the root before the
 * modules get their plugins. legacy is set as the only ignored module.
 */
internal fun exampleBuild(dir: File): Project {
    val root = ProjectBuilder.builder().withProjectDir(dir).build()
    val modules = listOf("app", "lib", "data", "data-test", "legacy").map {
        ProjectBuilder.builder().withName(it).withParent(root).withProjectDir(File(dir, it)).build()
    }
    root.pluginManager.apply("de.calnotec.metrics")
    root.metrics().ignoreModules = listOf("legacy")
    modules.forEach {
        when (it.name) {
            "app", "lib" -> {
                it.pluginManager.apply(if (it.name == "app") "com.android.application" else "com.android.library")
                (it.extensions.getByName("android") as BaseExtension).run {
                    namespace = "de.calnotec.${it.name}"
                    // The Android plugins need a namespace and a compile SDK before the project is
                    // evaluated.
                    compileSdkVersion(34)
                }
            }
            else -> it.pluginManager.apply("java")
        }
        if (it.name != "lib") it.pluginManager.apply("jacoco")
        if (it.name == "app") {
            // app gets a JacocoReport task named jacocoDebugReport, and unify() points its unified
            // test at testDebugUnitTest.
            it.tasks.register("jacocoDebugReport", JacocoReport::class.java)
            it.unify().taskName = "testDebugUnitTest"
        }
        (it as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(it, it.state)
    }
    return root
}

/**
 * Runs a task's actions in order, without running the tasks it depends on.
 */
internal fun Task.run() = actions.forEach { it.execute(this) }

/**
 * Builds the example in the directory given as the first argument, prints each module's
 * unifiedTest wiring, and then runs every coverage task and androidMetrics.
 */
internal fun main(args: Array<String>) {
    val root = exampleBuild(File(args[0]).absoluteFile)
    root.subprojects.forEach {
        val task = it.tasks.getByName("unifiedTest")
        println("${task.path} dependsOn ${task.dependsOn.toList()} finalizedBy ${task.finalizedBy.getDependencies(task)}")
    }
    root.subprojects.forEach { it.tasks.matching { task -> task.name.startsWith("coverage") }.forEach { task -> task.run() } }
    root.tasks.getByName("androidMetrics").run()
    exitProcess(0)
}
