/*
 * Assembles a minimal Maven POM as text from a header, a list of preformatted dependency elements
 * and a footer, and can write it under the project's build directory. The header and footer fall
 * back to defaults inside build() when unset, but the dependency list has no default. So
 * withDependencies or withDependencyElements must run before withTransitive or build.
 * withTransitive parses coordinate strings and appends them to that same list.
 */
package com.dorvorix.wrench.publishing

import org.gradle.api.Project

class ArtifactPomBuilder {

  protected final Map<String, Object> artifactMap

  protected String header

  protected List<String> dependencies

  protected String footer

  ArtifactPomBuilder(Map<String, Object> artifactMap) {
    this.artifactMap = artifactMap
  }

  /**
   * The basic header of the pom, along with the artifact's identification (group, artifact id and version).
   * @return This builder with a default header
   */
  ArtifactPomBuilder withHeader() {
    // Coordinates are read from artifactMap at call time. This opens a dependencies element that
    // the default footer closes.
    withHeader('<?xml version="1.0" encoding="UTF-8"?>' +
      '<project ' +
      'xmlns="http://maven.apache.org/POM/4.0.0" ' +
      'xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" ' +
      'xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd">\n' +
      '  <modelVersion>4.0.0</modelVersion>\n' +
      "  <groupId>${artifactMap.groupId}</groupId>\n" +
      "  <artifactId>${artifactMap.artifactId}</artifactId>\n" +
      "  <version>${artifactMap.version}</version>\n" +
      '  <description>Automatically generated POM.</description>\n' +
      '  <packaging>pom</packaging>\n' +
      '  <dependencies>\n')
  }

  /**
   * @param header The new POM header
   * @return This builder with the new/replaced header
   */
  ArtifactPomBuilder withHeader(String header) {
    this.header = header
    this
  }

  /**
   * A key missing from the map renders as the text null in the interpolated element.
   */
  static String formatDependency(Map dependency) {
    '    <dependency>\n' +
      "        <groupId>${dependency.groupId}</groupId>\n" +
      "        <artifactId>${dependency.artifactId}</artifactId>\n" +
      "        <version>${dependency.version}</version>\n" +
      "    </dependency>\n"
  }

  ArtifactPomBuilder withDependencyElements(List<String> dependencies) {
    this.dependencies = dependencies
    this
  }

  ArtifactPomBuilder withDependencies(List<Map> dependencies) {
    withDependencyElements(dependencies.collect { formatDependency(it) })
  }

  ArtifactPomBuilder withTransitive(List<String> transitives) {
    withDependencyElements(
      transitives.inject(dependencies) {
        List accumulator,
        String transitive ->
          accumulator.add(formatDependency(DependencyParser.apply(transitive)))
          accumulator
      })
  }

  ArtifactPomBuilder withFooter() {
    withFooter('  </dependencies>\n</project>\n')
  }

  ArtifactPomBuilder withFooter(String footer) {
    this.footer = footer
    this
  }

  StringBuilder build() {
    if (header == null)
      withHeader()
    if (footer == null)
      withFooter()
    // Elements are appended in list order between header and footer. dependencies must already be
    // set here.
    StringBuilder builder = dependencies.inject(new StringBuilder(header)) {
      StringBuilder b, String d ->
        b.append(d)
        b
    }
    builder.append(footer)
  }

  String asString() {
    build().toString()
  }

  File writeFile(Project project) {
    // For example, name main gives publications/main/pom-default.xml under buildDir.
    File pomFile = new File(project.buildDir, "publications/${artifactMap.name}/pom-default.xml")
    // Creates the missing publication directories so that writing the text can succeed.
    pomFile.parentFile.mkdirs()
    pomFile.text = asString()
    pomFile
  }
}
