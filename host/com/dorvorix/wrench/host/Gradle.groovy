/*
 * Stand-in for the gradle command, as no Gradle distribution is served here: builds the project of
 * a folder in-process with ProjectBuilder, applies its build.gradle, runs the afterEvaluate hooks
 * and runs the named tasks after the tasks they depend on.
 * Usage: Gradle <project folder> <task>...
 */
package com.dorvorix.wrench.host

import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

class Gradle {

  static void main(String[] args) {
    int status = 0
    try {
      run(new File(args[0]).absoluteFile, args.drop(1) as List<String>)
    } catch (Throwable failure) {
      failure.printStackTrace()
      status = 1
    }
    System.exit(status)
  }

  static void run(File dir, List<String> taskNames) {
    ProjectInternal project = (ProjectInternal) ProjectBuilder.builder()
      .withProjectDir(dir).withGradleUserHomeDir(new File(dir, 'build/userHome')).build()
    project.apply(from: new File(dir, 'build.gradle'))
    project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    Set<Task> done = []
    taskNames.each { execute(project.tasks.getByName(it), done) }
  }

  static void execute(Task task, Set<Task> done) {
    if (!done.add(task)) return
    task.taskDependencies.getDependencies(task).sort { it.name }.each { execute(it, done) }
    if (!((TaskInternal) task).onlyIf.isSatisfiedBy((TaskInternal) task)) {
      println "> Task ${task.path} SKIPPED"
      return
    }
    println "> Task ${task.path}"
    task.actions.each { it.execute(task) }
  }
}
