/*
 * Creates the project directory if needed and writes build.gradle, gradle.properties and
 * settings.gradle from the three string properties, overwriting any existing files.
 */
package com.dorvorix.wrench.steps.publishing

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * Sets up a dummy Gradle build in 'projectDir'.
 */
abstract class Setup extends DefaultTask {

  @Internal
  String build

  @Internal
  String properties = ""

  @Internal
  String settings = ""

  @Internal
  abstract DirectoryProperty getProjectDir()

  @TaskAction
  void apply() {
    File dir = projectDir.get().asFile
    dir.mkdirs()
    new File(dir, 'build.gradle').text = build
    // Properties and settings default to empty strings, so these files are written empty when not
    // set.
    new File(dir, 'gradle.properties').text = properties
    new File(dir, 'settings.gradle').text = settings
  }
}
