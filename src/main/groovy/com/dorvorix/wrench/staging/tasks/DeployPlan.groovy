/*
 * Gradle task that extracts a zip archive into a directory. configure runs the caller's closure
 * first and then fills archive and destinationDir only if they are still null. The default archive
 * path is built from project properties, and the default destination is read from the nested
 * 'wrench' project property. At execution the archive's entries are copied into the destination.
 */
package com.dorvorix.wrench.staging.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Unpacks the plan archive at a specified location.
 */
class DeployPlan extends DefaultTask {

  /**
   * The file archive name.
   */
  @InputFile @Optional File archive

  /**
   * The location in which the plan should be unpacked.
   */
  @OutputDirectory @Optional File destinationDir

  @Override
  Task configure(Closure closure) {
    // The closure runs before the defaults are applied, so values it sets are kept. Defaults are
    // resolved here, during configuration, so a bad 'wrench' property fails the build then, not
    // when the task runs.
    super.configure(closure)
    if (archive == null)
      archive = getDefaultArchive()
    if (destinationDir == null)
      destinationDir = getDefaultDestinationDir()
    this
  }

  /**
   * By default the archive is the classified zip in the build libs directory.
   * @return The default value
   */
  @Internal
  File getDefaultArchive () {
    // With artifactId "app", version "1.0" and classifier "plan", this gives
    // buildDir/libs/app-1.0-plan.zip.
    new File(project.buildDir, "libs/${project.artifactId}-${project.version}-${project.wrenches.classifier}.zip")
  }

  /**
   * By default the destination directory is the target directory.
   * @return The default value
   */
  @Internal
  File getDefaultDestinationDir () {
    // Each level of wrench.target.dir is checked in turn, and each failure names the project path.
    // The directory must already be a File object; a String path is rejected.
    if (!project.hasProperty('wrench'))
      throw new GradleException("${project.path}: 'wrench' property not set")
    def value = project.property('wrench')
    if (!(value instanceof Map))
      throw new GradleException("${project.path}: 'wrench' property value is not a map: ${value}")
    Map wrench = value as Map
    if (!wrench.containsKey('target'))
      throw new GradleException("${project.path}: Missing wrench target: ${wrench}")
    if (!(wrench.target instanceof Map))
      throw new GradleException("${project.path}: Wrench target is not a map: ${wrench.target}")
    Map target = wrench.target as Map
    if (!target.containsKey('dir'))
      throw new GradleException("${project.path}: Missing wrench target directory: ${wrench}")
    if (!(target.dir instanceof File))
      throw new GradleException("${project.path}: Wrench target directory is not a file: ${target.dir}")
    target.dir as File
  }

  @TaskAction
  void apply() {
    project.logger.quiet "Deploying ${project.path} to ${destinationDir}..."
    project.logger.quiet "Using archive at ${archive}..."
    project.copy {
      // Gradle's copy overwrites files that have the same name and leaves other existing files in
      // the destination in place.
      from project.zipTree(archive)
      into destinationDir
    }
  }

}
