/*
 * A Gradle task that does its publishing work while it is configured, and whose task action is
 * empty. After the user's closure runs, configure fills in Maven coordinates, builds an
 * application map and makes sure a configuration exists. It then passes these to a publishing
 * action and keeps the artifacts that action returns. After project evaluation, the task depends
 * on every GenerateMavenPom task and skips the pom task named for its own publication. Publication
 * names are read from the kept artifacts.
 */
package com.dorvorix.wrench.steps

import com.dorvorix.wrench.steps.publish.Groups

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.provider.MapProperty
import org.gradle.api.publish.maven.tasks.GenerateMavenPom
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * Create and publish an installation image.
 */
class PublishInstallation extends DefaultTask {

  static final String DEFAULT_TYPE = 'jar'

  /**
   * A dependency coordinate: group, name, version, and optional type.
   */
  @Internal String dependency

  /**
   * This application's name, also used as publication and configuration name.
   */
  @Internal String applicationName

  /**
   * The maven group id that uniquely identifies this project across all projects.
   */
  @Internal String groupId

  /**
   * The maven artifact id, ie name for the application file.
   */
  @Internal String artifactId

  /**
   * The maven version for this installation release, for example '2.1.7-RELEASE'.
   */
  @Internal Object version

  /**
   * The type of artifact for the image.
   */
  @Internal String type

  /**
   * Binary file containing the packaged application.
   */
  @Internal File file

  @Internal MapProperty<String, Object> application

  @Internal Groups groups

  @Internal Object source

  @Internal Configuration configuration

  @Internal List<Map<String, Object>> artifacts

  @Override
  Task configure(Closure closure) {
    // The property must exist before the closure runs so that setApplication can fill it
    // afterwards.
    application = project.objects.mapProperty(String, Object)
    super.configure(closure)
    // Order matters: each step reads fields that the closure or the previous step set.
    setCoordinatesIf()
    setApplication()
    setConfigurationIf()
    setArtifacts()
    setPomGenerationDependencies()
    disableDefaultApplicationPomGeneration()
    this
  }

  void setCoordinatesIf() {
    // Without a dependency string, the coordinates set directly in the closure stay as they are.
    if (dependency == null || dependency.isEmpty()) return
    Map parsed = DependencyParser.apply(dependency)
    groupId = parsed.groupId
    artifactId = parsed.artifactId
    version = parsed.version
    // An empty or missing type becomes null.
    type = parsed.type ?: null
  }

  void setApplication() {
    // Groovy asserts always run, so a missing field fails configuration with the message given.
    assert applicationName != null: 'Set applicationName'
    assert groupId != null: 'Set dependency or groupId'
    assert artifactId != null: 'Set dependency or artifactId'
    assert version != null: 'Set dependency or version'
    assert file != null: 'Set application file'
    application.set([
      name: applicationName,
      groupId: groupId,
      artifactId: artifactId,
      version: version,
      file: file,
      publicationName: applicationName
    ])
  }

  void setConfigurationIf() {
    // maybeCreate reuses an existing configuration with this name or creates one.
    if (configuration == null) configuration = project.configurations.maybeCreate(applicationName)
  }

  void setArtifacts() {
    PublishingAction action = PublishingActionFactory.create(application, project, configuration, source, groups)
    PublishingWorkResult result = action.execute() as PublishingWorkResult
    // Artifacts are set at configuration time, which is the state getPublicationNames checks for.
    artifacts = result.artifacts
  }

  void setPomGenerationDependencies() {
    PublishInstallation self = this
    // afterEvaluate waits until the build script has registered its tasks, so pom tasks declared
    // later are also matched.
    project.afterEvaluate {
      project.tasks.withType(GenerateMavenPom) { Task t -> self.dependsOn(t) }
    }
  }

  void disableDefaultApplicationPomGeneration() {
    // For example, applicationName 'demo' gives 'generatepomfilefordemopublication', which matches
    // generatePomFileForDemoPublication because the comparison ignores case.
    String taskNameMask = "generatepomfilefor${application.get().name}publication"
    project.afterEvaluate {
      project.tasks
        .withType(GenerateMavenPom) {
          Task t -> if (t.name.equalsIgnoreCase(taskNameMask)) {
            // The task is skipped at run time but stays in the task graph.
            t.onlyIf { false }
            project.logger.debug("Disabling maven-publish task ${t.name}")
          }
        }
    }
  }

  @TaskAction
  void apply() {
  }

  @Internal
  List<String> getPublicationNames() {
    // Artifacts stay null until setArtifacts has run inside configure.
    if (artifacts == null) throw new GradleException('Task must execute before publication names are available.')
    artifacts.collect { it.publicationName as String }
  }
}
