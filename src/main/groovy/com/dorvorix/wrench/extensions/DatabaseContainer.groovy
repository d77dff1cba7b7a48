/*
 * Builds Gradle database tasks for one target from the databases and jdbc maps in the target's
 * environment properties. A name is first checked through the task registry, then a copy of its
 * properties entry is validated and filled in, copied into the project's shared databases
 * extension, and a Database task depending on the target's task is created. create and maybeCreate
 * are the entry points; the other methods run in that order beneath them.
 */
package com.dorvorix.wrench.extensions

import com.dorvorix.gradle.DatabasesExtension
import com.dorvorix.gradle.api.Tasks
import com.dorvorix.gradle.databases.tasks.Database
import com.dorvorix.wrench.Target
import com.dorvorix.wrench.WrenchException

import org.gradle.api.GradleException
import org.gradle.api.Task

/**
 * A container for named databases belonging to a specific target.
 */
class DatabaseContainer {

  /** The target to which the containers belong. */
  private final Target target

  /** A container for named databases belonging to a specific target.
   * @param target The target
   */
  DatabaseContainer(Target target) {
    this.target = target
  }

  /** Create the named database container.
   * @param name The database name
   * @return The task
   */
  synchronized Task create(String name) {
    // The check and the creation both run under this container's lock, so two create calls for one
    // name cannot both pass the check.
    if (exists(name))
      throw new WrenchException("${name} exists already")
    createUnchecked(name)
  }

  /** Test for presence of a named database container.
   * @param name The database name
   * @return {@code true} iff the database task exists
   */
  boolean exists(String name) {
    // Existence is decided only by the task registry, not by the properties.
    null != get(name)
  }

  /** Get the named database task.
   * @param name The database name
   * @return The task
   */
  Task get(String name) {
    // Returns null when no task named refreshDatabase_ plus the name is registered.
    target.project.tasks.findByName("refreshDatabase_${name}")
  }

  /** Create the named database task.
   * @param name The database name
   * @return The task
   */
  private Task createUnchecked(String name) {
    // processProperties either returns a spec or throws, so incomplete configuration stops before
    // any extension or task is touched.
    Map spec = processProperties(name)
    createTasks(target, name, spec)
  }

  /** Create the named database task if it does not exist.
   * @param name The name of the database
   * @return The possibly newly created database
   */
  Task maybeCreate(String name) {
    // Unlike create, this check is outside the lock; create repeats it, so a name created in
    // between makes it throw.
    if (exists(name))
      return get(name)
    create(name)
  }

  /** Apply property overrides, if any, and check for required env configuration.
   * @param name The database name
   * @return The database spec
   */
  Map processProperties(String name) {
    Map databases = target.properties.environment.databases
    if (null == databases || databases.isEmpty())
      // An empty map still ends in the no-properties error below, as for any unknown name.
      databases = [:]
    else
      target.project.logger.debug(
        "Database properties for " + name + " on host " + target.host.name + ": " + databases)
    Map database = null == databases[name] ? null : new LinkedHashMap(databases[name])
    if (null == database)
      throw new GradleException("No database properties or defaults found for " + name)
    // Entries without access are returned unvalidated, with no user, password, targetPath or
    // evolution default added.
    if (null == database.access)
      return database

    if (null == database.serviceName || database.serviceName.isEmpty())
      throw new GradleException("Database service name not specified: " + database)
    if (null == database.templateName || database.templateName.isEmpty())
      throw new GradleException("Database template name not specified: " + database)
    // A serviceName of orcl, for example, gives /tmp/orcl.
    database.targetPath = "/tmp/${database.serviceName}"
    // A present evolution key is kept even when its value is null.
    if (!database.containsKey("evolution"))
      database.evolution = [:]

    Map jdbc = target.properties.environment.jdbc[name]
    database.user = jdbc?.user
    if (null == database.user || database.user.trim().isEmpty())
      throw new GradleException("Unable to determine JDBC user for " + name)
    // The map is a copy of the properties entry, so the password never reaches the shared map that
    // the debug line above logs; the mask is only for the next debug line and is replaced after it.
    database.password = "********" // Password does not go to log
    target.project.logger.debug("Database properties for " + name + ": " + database)
    database.password = jdbc.password
    database
  }

  /** Create required tasks for the named database.
   * @param target The target spec
   * @param name The database name (service name)
   * @param spec The database spec
   * @return The final task
   */
  private static Task createTasks(Target target, String name, Map spec) {
    if (null == spec)
      return null
    target.project.logger.info("Creating database with spec '" + spec + "'")
    // First create a DatabasesExtension instance containing the spec
    DatabasesExtension extension = target.project.extensions.findByName("databases")
    if (null == extension)
      extension = target.project.extensions.create("databases", DatabasesExtension)
    initializeExtension(extension, spec)
    // Then create a Database task
    Task databaseTask = Tasks.createTask(target.project, Database, "_${name}")
    // Ties the new task to run after the target's own task.
    databaseTask.dependsOn(target.task)
    databaseTask.configure {
    }
    databaseTask
  }

  /** Initialize the extension with the database spec.
   * @param extension The databases extension to use as a context
   * @param spec The database spec
   */
  private static void initializeExtension(DatabasesExtension extension, Map spec) {
    if (null != spec.access)
      // valueOf throws IllegalArgumentException when the string names no Access constant.
      extension.access = DatabasesExtension.Access.valueOf((String) spec.access)
    if (null != spec.hostname)
      extension.hostname = (String) spec.hostname
    if (null != spec.ssh)
      extension.ssh((Map) spec.ssh)
    if (null != spec.evolution)
      extension.evolution((Map) spec.evolution)
    // Unlike the optional fields above, these are set on every call even when the spec lacks them,
    // and schemaValues starts from a fresh map.
    extension.dockerValues = [ container : (String) spec.container ]
    extension.schemaValues = [ : ]
    extension.schemaValues.password = spec.password
    extension.schemaValues.user = spec.user
    extension.serviceName = spec.serviceName
    extension.templateName = spec.templateName
    extension.targetPath = spec.targetPath
  }
}
