/*
 * Installs the archive published under the dependency: resolves it from the project's
 * repositories and expands it into the destination folder.
 */
package com.dorvorix.wrench.steps

import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.TaskAction

class InstallPublishedArchive extends InstallPublication {

  @TaskAction
  void apply() {
    Configuration configuration =
      project.configurations.detachedConfiguration(project.dependencies.create(dependency))
    configuration.transitive = false
    File archive = configuration.singleFile
    logger.lifecycle("Installing ${dependency} into ${destinationDir}")
    project.copy {
      from project.zipTree(archive)
      into destinationDir
    }
  }
}
