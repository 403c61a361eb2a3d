/*
 * Prints one line per subproject with the number of tests and of failed tests found in its
 * JUnit-style XML results under build/test-results. Every XML file there is parsed, and the counts
 * of each testsuite element in it are added up.
 */
package de.calnotec.gradle.tasks

import de.calnotec.gradle.extensions.metrics
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

public open class MetricsTask : DefaultTask() {

    @TaskAction
    public fun printMetrics() {
        val ignoreModules = project.metrics().ignoreModules
        // Modules listed in ignoreModules are skipped, and so is any module whose name contains
        // "-test", such as data-test.
        project.subprojects.filterNot { ignoreModules.contains(it.name) || it.name.contains("-test") }.forEach {
            var tests = 0
            var failed = 0
            File(it.buildDir, "test-results").walk().filter { file -> file.extension == "xml" }.forEach { file ->
                val suites = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("testsuite")
                for (i in 0 until suites.length) {
                    val suite = suites.item(i) as Element
                    tests += suite.count("tests")
                    // Failures and errors both count as failed, so tests="3" failures="1"
                    // errors="1" gives 3 tests, 2 failed.
                    failed += suite.count("failures") + suite.count("errors")
                }
            }
            println("${it.name}: $tests tests, $failed failed")
        }
    }

    /**
     * A missing or non-numeric attribute counts as 0 instead of throwing.
     */
    private fun Element.count(name: String): Int = getAttribute(name).toIntOrNull() ?: 0
}
