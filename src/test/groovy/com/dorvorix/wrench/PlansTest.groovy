/*
 * Tests running, locating, deploying and undeploying wrench plans. Each project gets a Target
 * whose wrench context is DEPLOYED unless a test asks for BUILD. wrenchFile writes a small plan
 * file at a path under the temp folder, so the folder search has something to find.
 */
package com.dorvorix.wrench

import com.dorvorix.wrench.host.Gradle
import com.dorvorix.wrench.staging.tasks.DeployPlan
import com.dorvorix.wrench.staging.tasks.UndeployPlan
import com.dorvorix.wrench.steps.ExecutePlan
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import static org.junit.jupiter.api.Assertions.*

class PlansTest {

  @TempDir
  File dir

  Project project(Target.Context context = Target.Context.DEPLOYED) {
    Project project = ProjectBuilder.builder().withProjectDir(new File(dir, 'project')).build()
    project.ext.target = new Target(project: project, wrench: [context: context])
    project
  }

  File wrenchFile(String path) {
    File file = new File(dir, path)
    file.parentFile.mkdirs()
    file.text = 'plan'
    file
  }

  @Test
  void executePlanRunsTheWrapperOfTheWrenchFolder() {
    File plan = wrenchFile('plans/.wrench/plan.wrench')
    File output = new File(dir, 'output.txt')
    new File(plan.parentFile, 'gradlew').with {
      // The script writes its arguments and JAVA_HOME to the output file, so the test sees the
      // task derived from the plan name, runbookNightly for nightly, and that the running JVM's
      // home is passed on.
      text = "#!/bin/sh\necho \"\$* \$JAVA_HOME\" > ${output}\n"
      executable = true
    }
    Project project = project()
    ExecutePlan task = project.task(type: ExecutePlan, 'execute') {
      planName = 'nightly'
      // The closure returns the plans folder, whose .wrench subfolder holds plan.wrench and the
      // wrapper.
      wrenchDir = { new File(dir, 'plans') }
    }
    Gradle.execute(task, [] as Set)
    assertEquals("runbookNightly ${System.getProperty('java.home')}".toString(), output.text.trim())
  }

  @Test
  void wrenchFolderSearchAndContext() {
    wrenchFile('a/.wrench/plan.wrench')
    wrenchFile('a/runbook.wrench')
    ExecutePlan task = project().task(type: ExecutePlan, 'execute') { planName = 'p' }
    // The folder a, holding runbook.wrench, resolves to itself, and a .wrench folder passed as a
    // File is returned unchanged.
    assertEquals(new File(dir, 'a'), task.resolveWrenchDir(new File(dir, 'a').path))
    assertEquals(new File(dir, 'a/.wrench'), ExecutePlan.resolveWrenchDirFromFile(new File(dir, 'a/.wrench')))
    wrenchFile('project/b/plan.wrench')
    // A relative path is resolved against the project folder, so b finds project/b.
    assertEquals(new File(dir, 'project/b').canonicalFile, task.resolveWrenchDir('b').canonicalFile)
    // A folder without plan files fails with IllegalStateException, and a value that is neither a
    // path nor a File fails with IllegalArgumentException.
    assertThrows(IllegalStateException) { task.resolveWrenchDir(new File(dir, 'none')) }
    assertThrows(IllegalArgumentException) { task.resolveWrenchDir(42) }

    Project build = project(Target.Context.BUILD)
    ExecutePlan inBuild = build.task(type: ExecutePlan, 'execute') { planName = 'p' }
    // In the BUILD context a null folder resolves to the project folder.
    assertEquals(build.projectDir, inBuild.resolveWrenchDir(null))
  }

  @Test
  void executePlanNeedsAPlanName() {
    Project project = project()
    assertThrows(GradleException) { project.task(type: ExecutePlan, 'blank') { planName = ' ' } }
  }

  @Test
  void deployThenUndeployPlan() {
    Project project = project()
    File deployed = new File(dir, 'deployed')
    // The archive sits where the deploy task is expected to find it from artifactId, version and
    // the classifier in wrenches: build/libs/plans-1.0-plan.zip.
    File archive = new File(project.buildDir, 'libs/plans-1.0-plan.zip')
    archive.parentFile.mkdirs()
    new ZipOutputStream(new FileOutputStream(archive)).withCloseable {
      it.putNextEntry(new ZipEntry('plan.wrench')); it << 'plan'.bytes; it.closeEntry()
    }
    project.ext.artifactId = 'plans'
    project.version = '1.0'
    project.ext.wrenches = [classifier: 'plan']
    project.ext.wrench = [target: [dir: deployed]]
    Gradle.execute(project.task(type: DeployPlan, 'deploy') {}, [] as Set)
    assertEquals('plan', new File(deployed, 'plan.wrench').text)

    File elsewhere = new File(dir, 'elsewhere')
    elsewhere.mkdirs()
    // An explicit deployDir removes only that folder; without it the folder from the wrench target
    // property is removed.
    Gradle.execute(project.task(type: UndeployPlan, 'undeployElsewhere') { deployDir = elsewhere }, [] as Set)
    assertFalse(elsewhere.exists())
    assertTrue(deployed.exists())
    Gradle.execute(project.task(type: UndeployPlan, 'undeploy') {}, [] as Set)
    assertFalse(deployed.exists())
  }

  @Test
  void deployPlanChecksEachLevelOfTheWrenchProperty() {
    // Each value breaks the wrench property at one level: missing, not a map, no target, target
    // not a map, no dir, and dir given as a string; each must fail at configuration with a message
    // starting with a colon.
    [null, 'text', [:], [target: 'x'], [target: [:]], [target: [dir: 'path']]].eachWithIndex { value, i ->
      Project project = ProjectBuilder.builder().withProjectDir(new File(dir, "p${i}")).build()
      if (value != null) project.ext.wrench = value
      def failure = assertThrows(GradleException) {
        project.task(type: DeployPlan, 'deploy') { archive = new File(dir, 'plan.zip') }
      }
      assertTrue(failure.message.startsWith(':'), failure.message)
    }
  }
}
