/*
 * Stand-in for the maker's Gradle API library (not served): task creation as the steps call it.
 */
package com.dorvorix.gradle.api

import org.gradle.api.Project
import org.gradle.api.Task

class Tasks {

  /**
   * Creates a task of the given type, named by the type's TASK_NAME followed by the suffix.
   */
  static <T extends Task> T createTask(Project project, Class<T> type, String suffix) {
    project.tasks.create("${type.TASK_NAME}${suffix}", type)
  }
}
