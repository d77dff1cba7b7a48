/*
 * Plain stand-in for the maker's database refresh task: refreshing a database on a remote host is a
 * server's work, so this task only reports what it would refresh. It takes the values of the
 * project's databases extension as they stand when the task is created.
 */
package com.dorvorix.gradle.databases.tasks

import com.dorvorix.gradle.DatabasesExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

class Database extends DefaultTask {

  static final String TASK_NAME = 'refreshDatabase'

  @Internal
  final Map<String, Object> settings

  Database() {
    DatabasesExtension extension = project.extensions.getByType(DatabasesExtension)
    settings = [
      serviceName: extension.serviceName,
      templateName: extension.templateName,
      targetPath: extension.targetPath,
      access: extension.access,
      hostname: extension.hostname,
      user: extension.schemaValues.user,
      container: extension.dockerValues.container
    ]
  }

  @TaskAction
  void apply() {
    logger.quiet("Would refresh database ${settings.serviceName} from template ${settings.templateName}: ${settings}")
  }
}
