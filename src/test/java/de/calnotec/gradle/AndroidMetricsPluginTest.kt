/*
 * Checks, on the example build, how unifiedTest is wired in each module, what androidMetrics
 * prints and what the coverage tasks print. The output helper catches what a task prints while its
 * actions run and returns it as lines.
 */
package de.calnotec.gradle

import org.gradle.api.Task
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

internal class AndroidMetricsPluginTest {

    @TempDir
    lateinit var dir: File

    private fun output(task: Task): List<String> {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer))
        try {
            task.run()
        } finally {
            // System.out is restored even if an action throws, so later tests print normally.
            System.setOut(out)
        }
        // Each printed line ends with a line break, so lines() gives a trailing empty string,
        // which is dropped.
        return buffer.toString().lines().dropLast(1)
    }

    @Test
    fun unifiedTestRunsTheTestsOfMeasuredModules() {
        val root = exampleBuild(dir)
        val unified = { module: String -> root.project(module).tasks.getByName("unifiedTest") }
        assertEquals("[test]", unified("data").dependsOn.toList().toString())
        assertEquals("[task ':data:jacocoTestReport']", unified("data").finalizedBy.getDependencies(null).toString())
        // app depends on the task name set through unify() in the example, not on test.
        assertEquals("[testDebugUnitTest]", unified("app").dependsOn.toList().toString())
        // lib has no jacoco, data-test has "-test" in its name and legacy is in ignoreModules, and
        // none of them gets a dependency.
        listOf("lib", "data-test", "legacy").forEach { assertEquals("[]", unified(it).dependsOn.toList().toString(), it) }
    }

    @Test
    fun androidMetricsSumsTheResultsOfMeasuredModules() {
        listOf("data", "legacy").forEach {
            File(dir, "$it/build/test-results/test").mkdirs()
            // legacy gets the same results as data, but the expected output shows that they are
            // never counted.
            File(dir, "$it/build/test-results/test/a.xml").writeText("""<testsuite tests="3" failures="1" errors="1"/>""")
        }
        val lines = output(exampleBuild(dir).tasks.getByName("androidMetrics"))
        assertEquals(listOf("app: 0 tests, 0 failed", "data: 3 tests, 2 failed", "lib: 0 tests, 0 failed"), lines)
    }

    @Test
    fun coverageTasksOpenTheReportOfEachReportTask() {
        val report = File(dir, "data/build/reports/jacoco/test/html/index.html")
        report.parentFile.mkdirs()
        report.writeText("")
        val root = exampleBuild(dir)
        // Only data's report exists, so data prints its file URL, while app prints that its report
        // cannot be opened.
        val data = output(root.project("data").tasks.getByName("coverageJacocoTestReport"))
        assertEquals(listOf("JacocoReport: file://${report.absolutePath}"), data)
        val app = output(root.project("app").tasks.getByName("coverageJacocoDebugReport"))
        assertEquals(listOf("cannot open $dir/app/build/reports/jacoco/jacocoDebugReport/html/index.html"), app)
        // legacy has jacoco but is ignored, so it gets no coverage task.
        assertNull(root.project("legacy").tasks.findByName("coverageJacocoTestReport"))
    }
}
