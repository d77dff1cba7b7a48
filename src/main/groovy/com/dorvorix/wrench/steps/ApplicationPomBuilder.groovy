/*
 * Assembles a packaging-type Maven POM for an application as text and writes it under the
 * project's build directory. The caller supplies the application map (groupId, artifactId,
 * version, name) and sets dependency entries through withDependencies or withDependencyElements.
 * It may also override the header or footer. build then joins the header, each dependency element
 * in list order, and the footer. Every with-method replaces any earlier value and returns the
 * builder itself, so calls can be chained.
 */
package com.dorvorix.wrench.steps

import java.io.File
import org.gradle.api.Project

class ApplicationPomBuilder {

    protected final Map<String, Object> application

    protected String header

    protected List<String> dependencies

    protected String footer

    ApplicationPomBuilder(Map<String, Object> application) {
        this.application = application
    }

    ApplicationPomBuilder withHeader() {
        // The GString is coerced to the String parameter here, so the application's coordinates
        // are captured at this call rather than at build time.
        withHeader(
            """<?xml version="1.0" encoding="UTF-8"?>\
<project xmlns="http://maven.apache.org/POM/4.0.0" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd">
  <modelVersion>4.0.0</modelVersion>
  <groupId>${application.groupId}</groupId>
  <artifactId>${application.artifactId}</artifactId>
  <version>${application.version}</version>
  <description>Wrench-generated POM for Calypso</description>
  <packaging>pom</packaging>
  <dependencies>
"""
        )
    }

    ApplicationPomBuilder withHeader(String header) {
        this.header = header
        this
    }

    ApplicationPomBuilder withDependencies(List<Map> dependencies) {
        withDependencyElements(
            dependencies.collect { Map dependency ->
                """    <dependency>
      <groupId>${dependency.groupId}</groupId>
      <artifactId>${dependency.artifactId}</artifactId>
      <version>${dependency.version}</version>
    </dependency>
"""
            }
        )
    }

    ApplicationPomBuilder withDependencyElements(List<String> dependencies) {
        this.dependencies = dependencies
        this
    }

    ApplicationPomBuilder withFooter() {
        withFooter(
            """  </dependencies>
</project>
"""
        )
    }

    ApplicationPomBuilder withFooter(String footer) {
        this.footer = footer
        this
    }

    /**
     * Header and footer default only while still null, so ones set explicitly beforehand are kept;
     * the dependency list must already be set.
     */
    StringBuilder build() {
        if (null == header)
            withHeader()
        if (null == footer)
            withFooter()
        StringBuilder builder =
            dependencies.inject(new StringBuilder(header), { StringBuilder b, String d -> b.append(d); b })
        builder.append(footer)
    }

    String asString() {
        build().toString()
    }

    File writeFile(Project project) {
        File pomFile = new File(project.buildDir, "publications/${application.name}/pom-default.xml")
        // Creates the publications directory first, since writing the text needs an existing
        // parent directory.
        pomFile.parentFile.mkdirs()
        pomFile.text = asString()
        pomFile
    }

}
