/*
 * Gradle task that deletes the directory a plan was unpacked into. configure runs the caller's
 * closure first, and only sets deployDir to the 'wrench' target directory if it is still null.
 */
package com.dorvorix.wrench.staging.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.Task
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * Removes the wrench target directory.
 */
class UndeployPlan extends DefaultTask {

  /**
   * The directory the plan was deployed to.
   */
  @Internal File deployDir

  @Override
  Task configure(Closure closure) {
    super.configure(closure)
    if (deployDir == null)
      deployDir = getDefaultDeployDir()
    this
  }

  /**
   * By default the deploy directory is the wrench target directory.
   * @return The default value
   */
  @Internal
  File getDefaultDeployDir () {
    // Unlike DeployPlan, nothing is validated here, so a missing or malformed 'wrench' property
    // fails with Groovy's own error.
    project.wrench.target.dir as File
  }

  @TaskAction
  void apply() {
    project.logger.quiet "Removing ${project.path} from ${deployDir}..."
    project.delete(deployDir)
  }

}
