/*
 * Publishes each file in a source directory as its own Maven publication, then writes an
 * application POM listing those files as dependencies and publishes the application itself.
 * execute lists the directory in sorted order and skips the application's own file. It parses each
 * remaining file name into coordinates and registers a publication per file. The shared
 * application map property collects the results: 'pom' is written before 'publication', because
 * the root publication is created from the updated map.
 */
package com.dorvorix.wrench.steps

import com.dorvorix.wrench.steps.publish.Groups

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.PublishArtifact
import org.gradle.api.provider.MapProperty
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.WorkResult

class PublishDirectoryAction implements PublishingAction {

  protected final MapProperty<String, Object> application

  protected final Project project

  protected final Configuration configuration

  protected final Groups groups

  protected final File sourceDir

  PublishDirectoryAction(
    MapProperty<String, Object> application,
    Project project,
    Configuration configuration,
    File sourceDir,
    Groups groups
  ) {
    this.application = application
    this.project = project
    this.configuration = configuration
    this.groups = groups
    this.sourceDir = sourceDir
  }

  @Override
  WorkResult execute() {
    /* Create publications for all containing files,
      except for the file specified explicitly (if any). */
    List<Map<String, Object>> artifacts =
      findFiles(sourceDir)
        .findAll { File file -> file != application.get().file }
        .collect { File file -> processFile(file) }
        .collect { Map<String, Object> coordinates ->
          setPublication(coordinates)
          // Returns the same map, now holding its publication, so the list can feed the POM
          // builder.
          return coordinates
        }
    /* Create application POM file: */
    application.put('pom', createApplicationPomFile(application.get(), artifacts))
    /* Create application (root) publication: */
    application.put('publication', createPublication(application.get()))
    /* Create work result: */
    artifacts.add(application.get())
    // The result holds every file's coordinate map, followed by the application map.
    new PublishingWorkResult(artifacts)
  }

  List<File> findFiles(File dir) {
    /* Null if the specified file is not a directory,
      or if an I/O error occurs: */
    File[] files = dir.listFiles()
    // A missing, unreadable or empty directory gives an empty list; otherwise files are sorted by
    // path.
    0 < ((null != files) ? files.length : 0) ?
      Arrays.asList(files).sort() :
      []
  }

  Map<String, Object> processFile(File file) {
    try {
      String filename = file.getName()
      // The first hyphen followed by a digit starts the version: "core-lib-1.2.jar" gives artifact
      // "core-lib", version "1.2" and type "jar".
      Pattern pattern = Pattern.compile("(-\\d)")
      Matcher matcher = pattern.matcher(filename)
      matcher.find()
      int versionOffset = 0
      try {
        versionOffset = matcher.start(1)
      } catch (IllegalStateException ignored) {
        // With no match, start(1) throws, so the last hyphen marks the version instead.
        versionOffset = filename.lastIndexOf('-')
      }
      int extensionOffset = filename.lastIndexOf('.')
      String artifactId = filename.substring(0, versionOffset)
      String artifactVersion = filename.substring(versionOffset + 1, extensionOffset)
      String artifactGroup = groups.lookup(artifactId, artifactVersion)
      String artifactType = filename.substring(extensionOffset + 1)
      // For example "app_grp_core-lib_1.2", keeping each file's publication name distinct within
      // the application.
      String publicationName = "${application.get().name}_${artifactGroup}_${artifactId}_${artifactVersion}"
      /* Return an ordered map for use as a dependency by ApplicationPomBuilder.withDependencies
        (group ID, artefact ID, version and type first, then the file and the publication name): */
      [
        groupId: artifactGroup,
        artifactId: artifactId,
        version: artifactVersion,
        type: artifactType,
        file: file,
        publicationName: publicationName
      ]
    } catch (Throwable t) {
      // Names lacking a hyphen or a dot make substring fail, and that error is reported here with
      // the file name.
      throw new GradleException("Failed to process ${file.getName()}", t)
    }
  }

  def createPublication(Map<String, Object> coordinates) {
    assert null != coordinates.file && coordinates.file instanceof File
    // The file is added to the configuration so the publication can reference it as an artifact.
    PublishArtifact fileArtifact = project.getArtifacts().add(configuration.name, coordinates.file as File)
    String publicationName = coordinates.publicationName as String
    project.publishing.publications.create(publicationName, MavenPublication) {
      groupId coordinates.groupId
      artifactId coordinates.artifactId
      version coordinates.version
      artifact fileArtifact
    }
  }

  void setPublication(Map<String, Object> dependency) {
    dependency.put('publication', createPublication(dependency))
  }

  File createApplicationPomFile(Map<String, Object> application, List<Map> artifacts) {
    new ApplicationPomBuilder(application)
      .withDependencies(artifacts)
      .writeFile(project)
  }

}
