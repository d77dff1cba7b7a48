/*
 * Base of the tasks that InstallPublications creates: each installs what is published under its
 * dependency into its destination folder.
 */
package com.dorvorix.wrench.steps

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory

abstract class InstallPublication extends DefaultTask {

  /** The published dependency, e.g. {@code org.example:docs:1.0@zip}. */
  @Input
  String dependency

  /** The folder to install into. */
  @OutputDirectory
  File destinationDir
}
