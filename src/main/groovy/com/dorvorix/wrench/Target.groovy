/*
 * A deployment target: the project it belongs to, its environment properties (with the databases
 * and jdbc maps), its host, the task the target's own work runs in, and its wrench settings, whose
 * context tells whether the wrench runs within a build. Its databases are created in a container
 * of its own.
 */
package com.dorvorix.wrench

import com.dorvorix.wrench.extensions.DatabaseContainer
import org.gradle.api.Project
import org.gradle.api.Task

class Target {

  /** Where the wrench runs: within a build, or from a deployed plan. */
  enum Context {
    BUILD, DEPLOYED

    boolean isBuild() { this == BUILD }
  }

  Project project

  /** Target properties, e.g. {@code [environment: [databases: [...], jdbc: [...]]]}. */
  Map<String, Object> properties = [:]

  /** The target host, e.g. {@code [name: 'db1']}. */
  Map<String, Object> host = [:]

  /** The task that the target's database tasks depend on. */
  Task task

  /** The wrench settings, e.g. {@code [context: Context.BUILD]}. */
  Map<String, Object> wrench = [:]

  final DatabaseContainer databases = new DatabaseContainer(this)
}
