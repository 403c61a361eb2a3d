package de.calnotec.gradle.tasks

import org.gradle.api.DefaultTask

// A lifecycle task: its work is the tasks that the plugin makes it depend on.
public open class UnifiedTestTask : DefaultTask()
