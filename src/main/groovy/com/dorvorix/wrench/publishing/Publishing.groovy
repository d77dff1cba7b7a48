/*
 * Static helpers for Maven publishing. The first writes a POM for a parent artifact by feeding the
 * coordinates, dependency maps and transitive list into an ArtifactPomBuilder, which writes the
 * file into the project. The second registers a file as an artifact of a configuration and creates
 * a Maven publication that points at it. The third builds a publication name from a prefix and
 * coordinates, and that name can serve as the publicationName entry in the map passed to the
 * second.
 */
package com.dorvorix.wrench.publishing

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.PublishArtifact
import org.gradle.api.publish.maven.MavenPublication

class Publishing {

  /**
   * Create a file to use as POM when publishing the given artifact, specifying transitive dependencies.
   * @param project The project where the project file will reside
   * @param artifactMap a map specifying the parent artifact for the pom;
   * groupId, artifactId and version are mandatory
   * @param artifacts a list of maps specifying the dependencies for the pom
   * @param transitive a list specifying transitive dependencies
   * @return The file where the pom was written
   */
  static File createArtifactPomFile(
    Project project,
    Map<String, Object> artifactMap,
    List<Map> artifacts = [],
    List<String> transitive = []) {
    // The steps run as a chain on one builder: dependencies, then transitive entries, then the
    // write. The result of writeFile is returned as the POM file.
    new ArtifactPomBuilder(artifactMap)
      .withDependencies(artifacts)
      .withTransitive(transitive)
      .writeFile(project)
  }

  /**
   * Add an artifact to a configuration and create a corresponding publication.
   * @param project The project whose publications to set up
   * @param configuration The configuration to add the artifact to
   * @param coordinates The Maven coordinates of the artifact
   * @return The publication corresponding to the given coordinates
   */
  static Object createPublication(
    Project project,
    Configuration configuration,
    Map<String, Object> coordinates) {
    // The map must carry a File under the key file. It is registered on the configuration before
    // the publication is created, so the closure can refer to it.
    assert null != coordinates.file && coordinates.file instanceof File
    PublishArtifact fileArtifact = project.getArtifacts().add(configuration.name, coordinates.file as File)
    String publicationName = coordinates.publicationName
    // The new publication is the return value of create and so of this method; the closure sets
    // its coordinates from the same map.
    project.publishing.publications.create(publicationName, MavenPublication) {
      groupId coordinates.groupId
      artifactId coordinates.artifactId
      version coordinates.version
      artifact fileArtifact
    }
  }

  /**
   * Every coordinate key must be present or an assertion fails. For example, prefix pub with
   * groupId a.b, artifactId c and version 1.0 gives pub_a.b_c_1.0.
   */
  static String createPublicationName(String publicationNamePrefix, Map<String, Object> artifactMap) {
    assert artifactMap.containsKey('groupId')
    assert artifactMap.containsKey('artifactId')
    assert artifactMap.containsKey('version')
    "${publicationNamePrefix}_${artifactMap.groupId}_${artifactMap.artifactId}_${artifactMap.version}"
  }
}
