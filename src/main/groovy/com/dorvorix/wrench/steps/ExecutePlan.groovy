/*
 * Runs a named plan by launching a separate Gradle process from a Gradle task. Configuration
 * requires a non-blank planName. At execution, apply resolves the working directory, command line
 * and environment, then passes them to project.exec. The directory is the project directory in a
 * build context; otherwise it is found by locating a wrench file under a File, path string or
 * closure result. An empty command line or environment falls back to defaults.
 */
package com.dorvorix.wrench.steps

import com.dorvorix.gradle.lang.Strings
import com.dorvorix.gradle.util.Platforms
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecSpec

class ExecutePlan extends DefaultTask {

  @Input
  String planName

  @Input
  @Optional
  List<String> commandLine

  @Internal // May be a file, a path string or a closure
  Object wrenchDir

  @Input
  Map<String, String> environment = [:]

  Task planName(String planName) {
    this.planName = planName
    this
  }

  Task wrenchDir(Object wrenchDir) {
    this.wrenchDir = wrenchDir
    this
  }

  Task commandLine(List<String> commandLine) {
    this.commandLine = commandLine
    this
  }

  Task environment(Map<String, String> environment) {
    this.environment = environment
    this
  }

  @Override
  Task configure(Closure closure) {
    super.configure(closure)
    // The check runs after the closure, so planName must be set within the configure block; a
    // whitespace-only name counts as missing.
    if (this.planName == null || this.planName.trim().isEmpty())
      throw new GradleException(
        'No plan name provided; set the planName property')
    this
  }

  @Internal
  String getTaskName() { "runbook${Strings.firstToUpperCase(planName)}" }

  @TaskAction
  void apply() {
    File resolvedWrenchDir = resolveWrenchDir(wrenchDir)
    List resolvedCommandLine = resolveCommandLine(
      commandLine, resolvedWrenchDir)
    Map resolvedEnvironment = resolveEnvironment(environment)
    project.exec { ExecSpec spec ->
      spec.workingDir(resolvedWrenchDir)
      spec.commandLine(resolvedCommandLine)
      spec.environment(resolvedEnvironment)
    }
  }

  File resolveWrenchDir(Object wrenchDir) {
    // In a build context the wrenchDir argument is ignored, so it may be left unset.
    if (project.target.wrench.context.isBuild())
      return project.projectDir
    File dir = null
    if (wrenchDir instanceof File)
      dir = resolveWrenchDirFromFile(wrenchDir as File)
    else if (wrenchDir instanceof String)
      dir = resolveWrenchDirFromFile(project.file(wrenchDir as String))
    else if (wrenchDir instanceof Closure)
      // The closure's result is resolved recursively, so it may return a File, a path string or
      // another closure.
      dir = resolveWrenchDir((wrenchDir as Closure).call())
    else throw new IllegalArgumentException(
      "Unexpected wrench directory value: $wrenchDir")
    dir
  }

  static File resolveWrenchDirFromFile(File dir) {
    // Candidates are checked in this order and the first existing one wins, so a wrench file
    // directly in dir beats one under .wrench.
    File match = [
      new File(dir, 'plan.wrench'),
      new File(dir, 'runbook.wrench'),
      new File(dir, '.wrench/plan.wrench'),
      new File(dir, '.wrench/runbook.wrench')
    ].find { it.exists() }
    if (match == null)
      throw new IllegalStateException(
        "Unable to determine wrench directory from $dir")
    match.parentFile // The expected value is the directory containing the wrench file
  }

  List<String> resolveCommandLine(
    List<String> commandLine,
    File wrenchDir) {
    // A null or empty list falls back to the wrapper plus this task's name; on Windows the wrapper
    // is named without the wrenchDir path.
    commandLine ?: [
      Platforms.isWindows() ? 'gradlew' : "$wrenchDir/gradlew", getTaskName()]
  }

  Map<String, String> resolveEnvironment(Map<String, String> environment) {
    // A null or empty map, including the default, is replaced by a map holding only JAVA_HOME.
    environment ?: ['JAVA_HOME': findJavaHome(project)]
  }

  static String findJavaHome(Project project) {
    String gradleKey = 'org.gradle.java.home'
    // A non-blank org.gradle.java.home project property takes precedence; otherwise the java.home
    // of the JVM running this build is used.
    if (project.hasProperty(gradleKey)) {
      String gradleValue = project.property(gradleKey)
      if (null != gradleValue && !gradleValue.trim().isEmpty())
        return gradleValue
    }
    System.getProperty('java.home')
  }
}
