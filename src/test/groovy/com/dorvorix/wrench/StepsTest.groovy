/*
 * Tests the publishing and installing step tasks on a project with maven-publish and the wrench
 * steps plugin applied, rebuilt in a fresh folder before each test. zip writes an archive with one
 * entry whose content is its own name, and file writes a text file whose content defaults to its
 * path, so installed and expanded files can be checked by name. Publications and configuration
 * failures appear as soon as a task is created, while installing and expanding run through
 * Gradle.execute.
 */
package com.dorvorix.wrench

import com.dorvorix.wrench.host.Gradle
import com.dorvorix.wrench.steps.ExpandArchives
import com.dorvorix.wrench.steps.InstallPublications
import com.dorvorix.wrench.steps.PublishInstallation
import com.dorvorix.wrench.steps.publish.Groups
import com.dorvorix.wrench.steps.publishing.PublishFile
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import static org.junit.jupiter.api.Assertions.*

class StepsTest {

  @TempDir
  File dir

  Project project

  @BeforeEach
  void setUp() {
    project = ProjectBuilder.builder().withProjectDir(new File(dir, 'project')).build()
    project.apply(plugin: 'maven-publish')
    project.apply(plugin: 'com.dorvorix.wrench.steps')
  }

  File zip(File file, String entry) {
    file.parentFile.mkdirs()
    new ZipOutputStream(new FileOutputStream(file)).withCloseable {
      it.putNextEntry(new ZipEntry(entry)); it << entry.bytes; it.closeEntry()
    }
    file
  }

  File file(String path, String text = path) {
    File file = new File(dir, path)
    file.parentFile.mkdirs()
    file.text = text
    file
  }

  @Test
  void publishFileWritesItsPomAndPublication() {
    File tool = zip(new File(dir, 'tool.zip'), 'tool.txt')
    PublishFile task = project.task(type: PublishFile, 'publishTool') {
      dependency = 'org.example:tool:1.0@zip'
      artifactName = 'tool'
      file = tool
    }
    // The publication is named from the artifact name, group, artifact id and version joined by
    // underscores, and carries the coordinates without the @zip extension.
    MavenPublication publication = project.publishing.publications.getByName('tool_org.example_tool_1.0')
    assertEquals('org.example:tool:1.0', "${publication.groupId}:${publication.artifactId}:${publication.version}".toString())
    assertTrue((task.artifacts[0].pom as File).text.contains('<artifactId>tool</artifactId>'))
    def failure = assertThrows(GradleException) {
      // Without a file the task fails while it is configured.
      project.task(type: PublishFile, 'noFile') { dependency = 'org.example:tool:1.0@zip'; artifactName = 'none' }
    }
    assertEquals('File property not configured', failure.message)
  }

  @Test
  void publishInstallationPublishesEachFileUnderAnApplicationPom() {
    File core = file('app/core-1.2.jar')
    file('app/util-lib-2.0.jar')
    PublishInstallation task = project.task(type: PublishInstallation, 'publishApp') {
      dependency = 'org.example:app:3.1'
      applicationName = 'app'
      file = core
      source = new File(dir, 'app')
      // The closure gives org.util to names starting with util and null otherwise; core is the
      // application's own file.
      groups = Groups.create([:], [{ name, version -> name.startsWith('util') ? 'org.util' : null }])
    }
    assertEquals(['app_org.util_util-lib_2.0', 'app'], task.publicationNames)
    String pom = new File(project.buildDir, 'publications/app/pom-default.xml').text
    // util-lib is listed with the group from the closure and the version from its file name, and
    // core is not a dependency.
    assertTrue(pom.contains('<groupId>org.util</groupId>\n      <artifactId>util-lib</artifactId>\n      <version>2.0</version>'), pom)
    assertFalse(pom.contains('core'))
  }

  @Test
  void publishInstallationRules() {
    file('odd/misc-1.0.jar')
    def unknown = assertThrows(GradleException) {
      project.task(type: PublishInstallation, 'unknown') {
        dependency = 'org.example:app:1.0'; applicationName = 'odd'; file = new File(dir, 'x.jar')
        source = new File(dir, 'odd'); groups = Groups.create([:])
      }
    }
    // An empty Groups gives misc no group, so configuration fails naming the artifact and its
    // version in the cause.
    assertEquals('Unknown artifact: misc:1.0', unknown.cause.message)
    def notFolder = assertThrows(GradleException) {
      project.task(type: PublishInstallation, 'notFolder') {
        dependency = 'org.example:app:1.0'; applicationName = 'nf'; file = new File(dir, 'x.jar')
        source = new File(dir, 'odd/misc-1.0.jar'); groups = Groups.create([:])
      }
    }
    // A source that is a file rather than a folder is rejected.
    assertTrue(notFolder.message.startsWith('Unsupported source type'))
    assertThrows(GradleException) {
      // A dependency with a classifier must fail as well.
      project.task(type: PublishInstallation, 'classifier') { dependency = 'org.example:app:1.0:linux'; applicationName = 'c' }
    }
  }

  @Test
  void installPublicationsInstallsListItemsInOrder() {
    File repo = new File(dir, 'repo')
    ['docs', 'guide'].each { name ->
      zip(new File(repo, "org/example/${name}/1.0/${name}-1.0.zip"), "${name}.txt")
      new File(repo, "org/example/${name}/1.0/${name}-1.0.pom").text =
        "<project><modelVersion>4.0.0</modelVersion><groupId>org.example</groupId><artifactId>${name}</artifactId><version>1.0</version></project>"
    }
    project.repositories { maven { url repo } }
    File installed = new File(dir, 'installed')
    InstallPublications task = project.tasks.create('installAll', InstallPublications).configure {
      destinationDir = installed
      // A plain map and a set holding one map; the set becomes a nested task and relativePath a
      // subfolder of the destination.
      publications = [[dependency: 'org.example:docs:1.0@zip'],
                      [[dependency: 'org.example:guide:1.0@zip', artifactName: 'guide', meta: [relativePath: 'g']]] as Set]
    }
    List<String> order = []
    // Records the run order of every install task; Gradle.execute runs dependencies sorted by name
    // before their task, so the two leaf installs run first and installAll last.
    project.tasks.findAll { it.name.startsWith('install') }.each { t -> t.doFirst { order << t.name } }
    Gradle.execute(task, [] as Set)
    assertEquals(['installAll_0Set', 'installAllList', 'installAll'], order.drop(2))
    // With an artifact name the task is named from it, installGuide; without one, from the words
    // of the dependency, installOrgExampleDocs10Zip.
    assertEquals(['installGuide', 'installOrgExampleDocs10Zip'] as Set, order.take(2) as Set)
    assertTrue(new File(installed, 'docs.txt').exists())
    assertTrue(new File(installed, 'g/guide.txt').exists())
  }

  @Test
  void installPublicationsRules() {
    assertThrows(GradleException) {
      project.task(type: InstallPublications, 'wrongClass') {
        // A className naming a class that is not an install task is rejected, as is a blank
        // artifactName.
        publications = [[dependency: 'a:b:1', meta: [className: 'java.lang.String']]]
      }
    }
    assertThrows(GradleException) {
      project.task(type: InstallPublications, 'blankName') { publications = [[dependency: 'a:b:1', artifactName: ' ']] }
    }
  }

  @Test
  void expandArchivesInPlaceAndWithoutExtension() {
    File folder = new File(dir, 'zips')
    zip(new File(folder, 'docs.zip'), 'index.txt')
    zip(new File(folder, 'deep/d.zip'), 'd.txt')
    zip(new File(dir, 'other/lib.zip'), 'lib.txt')
    // Expanding in place replaces each archive, in subfolders too, with a folder of the same name
    // holding its entries, and no numbered copy is left behind.
    Gradle.execute(project.task(type: ExpandArchives, 'inPlace') { from folder; include '**/*.zip'; into folder }, [] as Set)
    assertTrue(new File(folder, 'docs.zip/index.txt').exists())
    assertTrue(new File(folder, 'deep/d.zip/d.txt').exists())
    assertFalse(new File(folder, 'docs.zip.0').exists())

    File target = new File(dir, 'target')
    def expand = { String name ->
      project.task(type: ExpandArchives, name) { from new File(dir, 'other'); into target; removeExtension = true }
    }
    Gradle.execute(expand('withoutExtension'), [] as Set)
    assertTrue(new File(target, 'lib/lib.txt').exists())
    def exists = assertThrows(GradleException) { Gradle.execute(expand('again'), [] as Set) }
    assertTrue(exists.message.contains('destination exists'), exists.message)
  }
}
