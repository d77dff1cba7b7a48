/*
 * Checks that a target's databases can be created through the builder and through the container.
 * Each test builds a target in a fresh project, with host db1 and a task named target, whose
 * environment properties carry the given databases and jdbc maps. It then creates databases by
 * name and asserts on the tasks, settings and extension they produce, and on the failures for
 * incomplete entries.
 */
package com.dorvorix.wrench

import com.dorvorix.gradle.DatabasesExtension
import com.dorvorix.wrench.builders.DatabasesBuilder
import org.codehaus.groovy.runtime.typehandling.GroovyCastException
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class DatabasesTest {

  @TempDir
  File dir

  // Passes the databases and jdbc maps through as given, so each test decides exactly which entry
  // a database name finds; in these tests a jdbc entry is keyed by the same name as its database.
  Target target(Map databases, Map jdbc = [:]) {
    Project project = ProjectBuilder.builder().withProjectDir(dir).build()
    new Target(project: project, host: [name: 'db1'], task: project.tasks.create('target'),
      properties: [environment: [databases: databases, jdbc: jdbc]])
  }

  @Test
  void builderCreatesDatabaseTasksThatFillTheExtension() {
    Target target = target(
      [orcl: [access: 'SSH', serviceName: 'orcl', templateName: 'tmpl', hostname: 'h1'], dev: [serviceName: 'dev']],
      [orcl: [user: 'scott', password: 'tiger']])
    DatabasesBuilder builder = new DatabasesBuilder(target: target)
    // A builder call with a closure is expected to create the database named by the method and
    // configure its task with that closure, while reading a property of that name creates it
    // unconfigured, as dev shows.
    def orcl = builder.orcl { description = 'configured' }
    def dev = builder.dev

    assertSame(orcl, target.databases.get('orcl'))
    assertEquals('configured', orcl.description)
    assertTrue(orcl.dependsOn.contains(target.task))
    assertSame(dev, target.project.tasks.getByName('refreshDatabase_dev'))
    assertEquals('scott', orcl.settings.user)
    // No targetPath was given for orcl, yet the test expects /tmp/orcl.
    assertEquals('/tmp/orcl', orcl.settings.targetPath)
    DatabasesExtension extension = target.project.extensions.getByType(DatabasesExtension)
    // serviceName is dev's, the database created last, while access is still SSH from orcl because
    // dev gives none; the test expects each creation to overwrite only the fields its entry sets.
    assertEquals('dev', extension.serviceName)
    assertEquals(DatabasesExtension.Access.SSH, extension.access)
    // What the debug line logs for dev holds no password of orcl.
    assertFalse(target.properties.environment.databases.toString().contains('tiger'))
  }

  @Test
  void databaseRules() {
    Target target = target([
      noService: [access: 'SSH', templateName: 't'], noTemplate: [access: 'SSH', serviceName: 's'],
      noUser: [access: 'SSH', serviceName: 's', templateName: 't'], plain: [serviceName: 'p']],
      [noUser: [user: ' ']])
    // Each name lacks one item: noService its service name, noTemplate its template name, noUser a
    // JDBC user (its user is only a blank), and unknown any entry at all. Each failure must name
    // what is missing and leave no database behind.
    ['noService': 'service name', 'noTemplate': 'template name', 'noUser': 'JDBC user', 'unknown': 'No database']
      .each { name, message ->
        def failure = assertThrows(GradleException) { target.databases.create(name) }
        assertTrue(failure.message.contains(message), failure.message)
        assertFalse(target.databases.exists(name))
      }
    // plain has no access and only a service name, yet it is accepted; maybeCreate returns the
    // existing database, while create fails with WrenchException on a name already taken.
    def plain = target.databases.maybeCreate('plain')
    assertSame(plain, target.databases.maybeCreate('plain'))
    assertThrows(WrenchException) { target.databases.create('plain') }
    // A non-closure argument to a builder method fails in the cast to Closure.
    assertThrows(GroovyCastException) { new DatabasesBuilder(target: target).plain('not a closure') }
  }
}
