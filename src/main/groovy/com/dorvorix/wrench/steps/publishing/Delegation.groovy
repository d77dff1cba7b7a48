/*
 * A Gradle task that runs another build through the Tooling API, using the running build's Gradle
 * installation. It connects to the directory held by projectDir, executes that build's 'run' tasks
 * with --stacktrace, and sends their output to System.out.
 */
package com.dorvorix.wrench.steps.publishing

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.tooling.BuildLauncher
import org.gradle.tooling.GradleConnector
import org.gradle.tooling.ProjectConnection

/**
 * Runs a build using the Gradle Tooling API -
 * expects to find one or more tasks named 'run' to execute in the project dir.
 */
abstract class Delegation
  extends DefaultTask {

  /**
   * Specifies whether to put the <code>--refresh-dependencies</code> flag on
   * the command line.
   */
  @Internal
  boolean refreshDependencies = false

  /**
   * Specifies the root directory for the delegated build, in effect which
   * directory the build files to use are in.
   */
  @Internal
  abstract DirectoryProperty getProjectDir()

  /**
   * The Tooling API gets a connector and connects to the project.
   */
  @TaskAction
  public void apply() {
    // projectDir must be set before the task executes, because get() on an unset DirectoryProperty
    // fails.
    File dir = projectDir.get().asFile
    ProjectConnection connection =
      GradleConnector.newConnector()
        .useInstallation(project.gradle.gradleHomeDir) // use the current one
        .forProjectDirectory(dir)
        .connect() // set up the connection (ProjectConnection)
    BuildLauncher launcher = connection
        .newBuild()
        .forTasks('run')
        .setStandardOutput(System.out)
        .withArguments('--stacktrace')
    // addArguments appends to the --stacktrace set above rather than replacing it, so both flags
    // reach the delegated build.
    if (refreshDependencies) launcher.addArguments('--refresh-dependencies')
    try { launcher.run() } finally { connection.close() }
  }
}
