/*
 * Tests the installation publishing steps in their order. Memoize writes a memo of the files in an
 * installation folder, resolve sorts that memo against a Maven repository into resolved, unmatched
 * and unresolved memos, and transfer publishes the unresolved files under one installation POM.
 * PublishInstallation's setup writes the three separate builds that chain these steps. Each step
 * runs in a project of its own, but all share the temp folder dir, so memos one step writes under
 * dir/memos are read by the next through the same paths.
 */
package com.dorvorix.wrench

import com.dorvorix.wrench.host.Gradle
import com.dorvorix.wrench.publishing.lookup.FileNames
import com.dorvorix.wrench.publishing.lookup.Groups
import com.dorvorix.wrench.steps.publishing.MemoizeInstallation
import com.dorvorix.wrench.steps.publishing.PublishInstallation
import com.dorvorix.wrench.steps.publishing.ResolveInstallation
import com.dorvorix.wrench.steps.publishing.TransferInstallation
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.security.MessageDigest

import static org.junit.jupiter.api.Assertions.*

/** The installation publishing steps, each run in a build of its own as the example builds do. */
class InstallationTest {

  @TempDir
  File dir

  // Each jar holds a different short text, so every file has its own checksum; core-lib-1.2.jar is
  // used as each step's own file.
  File installation() {
    File folder = new File(dir, 'installation')
    ['core-lib-1.2.jar': 'core', 'util-2.0.jar': 'util', 'log-1.1.jar': 'log'].each { name, text ->
      new File(folder, name).with { parentFile.mkdirs(); it.text = text }
    }
    folder
  }

  // Each step gets a project in its own folder under dir, named after the step, with maven-publish
  // applied before the wrench steps plugin.
  Project project(String name) {
    Project project = ProjectBuilder.builder().withProjectDir(new File(dir, name)).build()
    project.apply(plugin: 'maven-publish')
    project.apply(plugin: 'com.dorvorix.wrench.steps')
    project
  }

  static String sha1(File file) {
    MessageDigest.getInstance('SHA-1').digest(file.bytes).encodeHex().toString()
  }

  // By default each file name prefix maps to a group, e.g. util to org.util; with the version from
  // the file name, util-2.0.jar becomes org.util:util:2.0.
  File memoize(Groups groups = Groups.create(['core-lib': 'org.core', util: 'org.util', log: 'org.log']),
               FileNames fileNames = null) {
    File folder = installation()
    MemoizeInstallation task = project('memoize').task(type: MemoizeInstallation, 'memoize') {
      dependency = 'org.example:installation:1.0@jar'
      artifactName = 'installation'
      source = folder
      file = new File(folder, 'core-lib-1.2.jar')
      delegate.groups = groups
      delegate.fileNames = fileNames
      destinationFile = new File(dir, 'memos/installationDependencies.csv')
    }
    // An empty done set lets Gradle.execute run the task's dependencies first and each task once;
    // the memo is then read from the destination file set above.
    Gradle.execute(task, [] as Set)
    task.destinationFile
  }

  /** A resolve build over the memo, with a file repository holding util-2.0 with the given bytes. */
  ResolveInstallation resolve(File memo, String utilText = 'util') {
    Project project = project('resolve')
    File repo = new File(dir, 'repo')
    new File(repo, 'org/util/util/2.0/util-2.0.jar').with { parentFile.mkdirs(); it.text = utilText }
    new File(repo, 'org/util/util/2.0/util-2.0.pom').text =
      '<project><modelVersion>4.0.0</modelVersion><groupId>org.util</groupId><artifactId>util</artifactId><version>2.0</version></project>'
    project.repositories { maven { url repo } }
    project.task(type: ResolveInstallation, 'resolve') {
      dependency = 'org.example:installation:1.0@jar'
      artifactName = 'installation'
      file = new File(dir, 'installation/core-lib-1.2.jar')
      source = memo
      resolved = new File(dir, 'memos/installationResolved.csv')
      unmatched = new File(dir, 'memos/installationUnmatched.csv')
      unresolved = new File(dir, 'memos/installationUnresolved.csv')
    }
  }

  // One memo line: maven coordinates, the SHA-1 hex of the file's bytes and its absolute path,
  // separated by semicolons and ending in a newline.
  static String line(String coordinates, File file) {
    "maven:${coordinates};checksum:${sha1(file)};file:${file.absolutePath}\n"
  }

  @Test
  void memoizeWritesGroupVersionChecksumAndFileOfEachOtherFile() {
    File memo = memoize()
    File folder = new File(dir, 'installation')
    // Only log and util are listed, log first; core-lib, the step's own file, is left out.
    assertEquals(line('org.log:log:1.1', new File(folder, 'log-1.1.jar')) +
      line('org.util:util:2.0', new File(folder, 'util-2.0.jar')), memo.text)
  }

  @Test
  void memoizeRejectsUnknownGroupsAndMissingVersions() {
    def failure = assertThrows(GradleException) {
      // With UNKNOWN given as the last argument, log, absent from the map, gets the group UNKNOWN,
      // and the file name entry gives util a blank version; both errors must be gathered in one
      // failure.
      memoize(Groups.create([util: 'org.util'], [], Groups.UNKNOWN),
        FileNames.create(['util-2.0.jar': [artifactId: 'util', version: ' ']]))
    }
    assertTrue(failure.message.startsWith('Aborting; unable to process artifacts'), failure.message)
    assertTrue(failure.message.contains('... UNKNOWN:log:1.1\n... ... Unknown group.\n'), failure.message)
    assertTrue(failure.message.contains('... org.util:util: \n... ... Missing version.\n'), failure.message)
  }

  @Test
  void resolveSortsTheMemoIntoResolvedAndUnresolved() {
    File memo = memoize()
    // The repository holds util 2.0 only, with bytes equal to the installation's util jar, so util
    // resolves, log goes to unresolved and nothing goes to unmatched.
    ResolveInstallation task = resolve(memo)
    Gradle.execute(task, [] as Set)
    File folder = new File(dir, 'installation')
    assertEquals(line('org.util:util:2.0', new File(folder, 'util-2.0.jar')), task.resolved.text)
    assertEquals(line('org.log:log:1.1', new File(folder, 'log-1.1.jar')), task.unresolved.text)
    assertEquals('', task.unmatched.text)
  }

  @Test
  void resolveRules() {
    File memo = memoize()
    // With other bytes in the repository util's checksum differs from the memo's, so the task
    // fails listing its line under Bad checksums, writes it to unmatched and leaves resolved
    // empty.
    ResolveInstallation task = resolve(memo, 'other bytes')
    def bad = assertThrows(GradleException) { Gradle.execute(task, [] as Set) }
    String util = line('org.util:util:2.0', new File(dir, 'installation/util-2.0.jar'))
    assertEquals("Bad checksums:\n${util}".toString(), bad.message)
    assertEquals(util, task.unmatched.text)
    assertEquals('', task.resolved.text)

    // sha:abc is not a field of the memo line format; parsing happens while the task is
    // configured, inside resolve(), and the message may sit in a nested cause, hence causes().
    memo.text = 'maven:org.util:util:2.0;sha:abc\n'
    def corrupt = assertThrows(Exception) { resolve(memo) }
    assertTrue(causes(corrupt).contains('Unable to parse artifact values: sha:abc'), causes(corrupt))
  }

  /** A transfer build over the memos that resolve wrote. */
  TransferInstallation transfer(File memo) {
    ProjectInternal project = (ProjectInternal) project('transfer')
    TransferInstallation task = project.task(type: TransferInstallation, 'transfer') {
      dependency = 'org.example:installation:1.0@jar'
      artifactName = 'installation'
      file = new File(dir, 'installation/core-lib-1.2.jar')
      source = memo
      transitive = ['org.extra:extra:3.0']
      resolved = new File(dir, 'memos/installationResolved.csv')
      unmatched = new File(dir, 'memos/installationUnmatched.csv')
      unresolved = new File(dir, 'memos/installationUnresolved.csv')
    }
    // Fires the afterEvaluate hooks as the host runner does after applying a build script; the
    // tests below expect the memos to be read here, so a missing or corrupt memo already fails
    // within transfer().
    project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    task
  }

  @Test
  void transferPublishesTheUnresolvedUnderAnInstallationPom() {
    File memo = memoize()
    Gradle.execute(resolve(memo), [] as Set)
    TransferInstallation task = transfer(memo)
    Set<String> ran = []
    // Records every task that runs, to check that only the POM generation for the one unresolved
    // file and transfer itself run.
    task.project.tasks.each { t -> t.doFirst { ran << t.name } }
    Gradle.execute(task, [] as Set)
    // One publication per unresolved file, named from the artifact name, group, artifact id and
    // version joined by underscores, then the installation publication.
    assertEquals(['installation_org.log_log_1.1', 'installation'], task.publicationNames)
    assertEquals(['generatePomFileForInstallation_org.log_log_1.1Publication', 'transfer'] as Set, ran)
    String pom = new File(task.project.buildDir, 'publications/installation/pom-default.xml').text
    // The installation POM lists the unresolved log, then the resolved util, then the transitive
    // extra.
    assertEquals(['org.log:log:1.1', 'org.util:util:2.0', 'org.extra:extra:3.0'],
      new XmlSlurper().parseText(pom).dependencies.dependency.collect { "${it.groupId}:${it.artifactId}:${it.version}".toString() })
  }

  @Test
  void transferRules() {
    File memo = memoize()
    // Before resolve has run the resolved memo does not exist, and its file name must show in the
    // failure.
    def missing = assertThrows(Exception) { transfer(memo) }
    assertTrue(causes(missing).contains('installationResolved.csv'), causes(missing))

    Gradle.execute(resolve(memo), [] as Set)
    File unresolved = new File(dir, 'memos/installationUnresolved.csv')
    String log = unresolved.text
    // Each unresolved line now occurs twice, which must be rejected as a corrupt memo.
    unresolved.text = log + log
    def corrupt = assertThrows(Exception) { transfer(memo) }
    assertTrue(causes(corrupt).contains('Corrupt artifact memo'), causes(corrupt))

    // With the unresolved memo emptied, log is in the memoize memo but in no resolve memo, so its
    // line must be reported as an unexpected dependency.
    unresolved.text = ''
    def unexpected = assertThrows(Exception) { transfer(memo) }
    assertTrue(causes(unexpected).contains("Unexpected dependencies:\n... ${log}".toString()), causes(unexpected))
  }

  PublishInstallation pipeline(Project project, String repository) {
    File folder = installation()
    File groupsScript = new File(dir, 'groups.gradle')
    // The script sets project.ext.groups and serves as both the groups and the fileNames setting
    // of the task.
    groupsScript.text = "project.ext.groups = ${Groups.name}.create([util: 'org.util'])"
    project.task(type: PublishInstallation, 'publishInstallation') {
      dependency = 'org.example:installation:1.0@jar'
      artifactName = 'installation'
      source = folder
      file = new File(folder, 'core-lib-1.2.jar')
      repoKey = repository
      fileNames = groupsScript
      groups = groupsScript
      // The blanks around the coordinates are expected to be trimmed in the generated transfer
      // build.
      transitive = [' org.extra:extra:3.0 ']
      localOnly = true
    }
  }

  @Test
  void pipelineSetupWritesTheThreeBuildsInOrder() {
    Project project = project('pipeline')
    PublishInstallation task = pipeline(project, 'libs')
    // Running setup alone writes the memoize, resolve and transfer builds under build/tmp.
    Gradle.execute(project.tasks.getByName('setup'), [] as Set)
    File tmp = new File(project.buildDir, 'tmp')
    ['memoize', 'resolve', 'transfer'].each { step ->
      assertTrue(new File(tmp, "${step}/settings.gradle").text.contains('pluginManagement'))
      assertTrue(new File(tmp, "${step}/gradle.properties").text.contains('mavenRepoKeyPublish=libs\n'))
    }
    String memo = new File(tmp, 'memoize/installationDependencies.csv').absolutePath
    assertTrue(new File(tmp, 'memoize/build.gradle').text.contains("destinationFile = new File('${memo}')"))
    // No include was configured, so the memoize build receives include as null.
    assertEquals('project.ext.include = null', new File(tmp, 'memoize/include.gradle').text)
    assertTrue(new File(tmp, 'memoize/groups.gradle').text.contains("[util: 'org.util']"))
    String resolve = new File(tmp, 'resolve/build.gradle').text
    assertTrue(resolve.contains("source = new File('${memo}')"), resolve)
    // The resolve build reads the memo path the memoize build writes, which chains the two builds
    // through one file.
    assertTrue(resolve.contains("resolved = new File('${new File(tmp, 'resolve/installationResolved.csv').absolutePath}')"), resolve)
    String transfer = new File(tmp, 'transfer/build.gradle').text
    assertTrue(transfer.contains("transitive = ['org.extra:extra:3.0']"), transfer)
    assertTrue(transfer.contains("task run(dependsOn: 'publishToMavenLocal')"), transfer)
    def dependencies = { String name -> project.tasks.getByName(name).taskDependencies.getDependencies(null)*.name }
    // The task graph chains setup, memoize, resolve and transfer, and the publish task depends on
    // transfer.
    assertEquals(['setup'], dependencies('memoize'))
    assertEquals(['memoize'], dependencies('resolve'))
    assertEquals(['resolve'], dependencies('transfer'))
    assertEquals(['transfer'], task.taskDependencies.getDependencies(task)*.name)
    // An empty transitive list and a Windows local repository reach the generated builds as given.
    task.transitive = []
    assertEquals('[]', task.formatTransitive())
    // The system property is saved and restored before the assertion, so a failure can't leave the
    // Windows path set for other tests; parsing with Properties checks that the backslash survives
    // escaping.
    String repoLocal = System.getProperty('maven.repo.local')
    System.setProperty('maven.repo.local', 'C:\\m2')
    Properties properties = new Properties()
    properties.load(new StringReader(task.formatProperties()))
    repoLocal == null ? System.clearProperty('maven.repo.local') : System.setProperty('maven.repo.local', repoLocal)
    assertEquals('C:\\m2', properties.getProperty('systemProp.maven.repo.local'))
    // A blank repoKey must fail while the task is configured.
    def missing = assertThrows(GradleException) { pipeline(this.project('noRepository'), ' ') }
    assertEquals('Missing repository to publish to; set repoKey property.', missing.message)
  }

  // Joins the messages of the failure and each of its causes, one per line, as configuration
  // failures reach the test wrapped in other exceptions.
  static String causes(Throwable failure) {
    List<String> messages = []
    for (Throwable t = failure; t != null; t = t.cause) messages << t.message
    messages.join('\n')
  }
}
