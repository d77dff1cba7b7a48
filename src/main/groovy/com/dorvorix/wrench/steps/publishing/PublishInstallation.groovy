/*
 * Publishes an installation artifact through three separate Gradle builds (memoize, resolve,
 * transfer), each generated as script text and run from its own folder under build/tmp. Every step
 * gets a Setup task, which receives the generated build, properties and settings text, and a
 * Delegation task, which points at the same folder. configureArtifacts chains them as setup,
 * memoize, resolve, transfer, and makes this task depend on transfer. The steps share no state in
 * memory. They hand data on through CSV memo files whose absolute paths are written into the later
 * scripts: memoize writes the dependencies memo, and resolve and transfer both read it alongside
 * the resolved, unmatched and unresolved memos.
 */
package com.dorvorix.wrench.steps.publishing

import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.tasks.Internal

/**
 * Publishing of the wrench installation.
 * <p>It consists of three steps: {@code memoize}, {@code resolve} and {@code transfer}.</p>
 * <ul>
 *   <li>The {@code memoize} step records the dependencies in the dependencies memo.</li>
 *   <li>The {@code resolve} step resolves the memoized dependencies against the
 *     configured remote repository and records the resolved, unmatched and unresolved
 *     dependencies in their memos.</li>
 *   <li>The {@code transfer} step publishes the dependencies, either to the local
 *     Maven repository or to Artifactory.</li>
 * </ul>
 * <p>Each step is delegated to a generated Gradle build script,
 * located in a folder under the build folder of this project
 * (the folder is the {@code projectDir} property of the corresponding
 * {@link Setup} and {@link Delegation} tasks).</p>
 */
class PublishInstallation extends Publish {

  /** Gradle script applied by the memoize build as {@code fileNames.gradle}. */
  @Internal File fileNames

  /** Gradle script applied by the memoize build as {@code groups.gradle}. */
  @Internal File groups

  /** Optional Gradle script applied by the memoize build as {@code include.gradle}. */
  @Internal File include

  /** Additional dependencies passed to the transfer step. */
  @Internal List<String> transitive

  /**
   * True if the transfer step should only publish to the local Maven repository
   * instead of publishing to Artifactory.
   */
  @Internal boolean localOnly = false

  /** The version of the Artifactory Gradle plugin used by the transfer step. */
  @Internal String artifactoryVersion = '4.27.1'

  /** The Dorvorix Wrench version to use. */
  @Internal
  String dorvorixVersion = 'UNKNOWN-SNAPSHOT'

  /** The target repository. */
  @Internal String repoKey

  /**
   * Folder for memoization of dependencies.
   * <p>Property value: <code>buildDir/tmp/memoize</code>.</p>
   * @return The folder
   */
  @Internal File getMemoizeDir() {
    // Shared by setupMemoize and memoize, so the generated build is set up and run in the same
    // folder.
    new File(project.buildDir, 'tmp/memoize')
  }

  /**
   * The memo file for dependencies.
   * <p>Property value: <code>${artifactName}Dependencies.csv</code> in the memoize folder.</p>
   * @return The memo file
   */
  @Internal File getDependenciesMemo() {
    // For artifactName 'app' this gives build/tmp/memoize/appDependencies.csv. The memoize build
    // writes it, and the resolve and transfer builds receive it as their source.
    new File(memoizeDir, "${artifactName}Dependencies.csv")
  }

  /**
   * Folder for dependency resolution.
   * <p>Property value: <code>buildDir/tmp/resolve</code>.</p>
   * @return The folder
   */
  @Internal File getResolveDir() {
    new File(project.buildDir, 'tmp/resolve')
  }

  /**
   * The memo file for resolved dependencies.
   * <p>Property value: <code>${artifactName}Resolved.csv</code> in the resolve folder.</p>
   * @return The memo file
   */
  @Internal File getResolvedMemo() {
    // This path, like the unmatched and unresolved memos below, goes into both the resolve and the
    // transfer scripts, so both builds refer to the same file.
    new File(resolveDir, "${artifactName}Resolved.csv")
  }

  /**
   * The memo file for unmatched dependencies.
   * <p>Property value: <code>${artifactName}Unmatched.csv</code> in the resolve folder.</p>
   * @return The memo file
   */
  @Internal File getUnmatchedMemo() {
    new File(resolveDir, "${artifactName}Unmatched.csv")
  }

  /**
   * The memo file for unresolved dependencies.
   * <p>Property value: <code>${artifactName}Unresolved.csv</code> in the resolve folder.</p>
   * @return The memo file
   */
  @Internal File getUnresolvedMemo() {
    new File(resolveDir, "${artifactName}Unresolved.csv")
  }

  /**
   * Folder for the transfer build.
   * <p>Property value: <code>buildDir/tmp/transfer</code>.</p>
   * @return The folder
   */
  @Internal File getTransferDir() {
    // setupTransfer builds this same path itself rather than calling this getter, so both must
    // change together.
    new File(project.buildDir, 'tmp/transfer')
  }

  @Override
  void configureFileIf() {
    if (file == null)
      file = new File((File) source, "${artifactId}-${version}.${type}")
  }

  @Override
  void configureArtifacts() {
    if (!repoKey?.trim())
      throw new GradleException('Missing repository to publish to; set repoKey property.')
    // The three register calls must come first, because getByName below realises those lazily
    // registered tasks and throws if any is missing.
    configureMemoization()
    configureResolution()
    configureTransfer()
    // setup waits for all three setup tasks, so every generated build is prepared before memoize
    // runs. The dependsOn chain then forces memoize, resolve, transfer order, and running this
    // task runs the whole pipeline.
    Task setup = project.tasks.create('setup') { }
    Task memoize = project.tasks.getByName('memoize')
    Task resolve = project.tasks.getByName('resolve')
    Task transfer = project.tasks.getByName('transfer')
    setup.dependsOn('setupMemoize', 'setupResolve', 'setupTransfer')
    memoize.dependsOn(setup)
    resolve.dependsOn(memoize)
    transfer.dependsOn(resolve)
    dependsOn(transfer)
  }

  @Override
  Map<String, Object> checkArtifact(Map<String, Object> artifact) { null }

  /** Memoization of the dependencies. */
  void configureMemoization() {
    project.tasks.register('setupMemoize', Setup, {
      projectDir.set(getMemoizeDir())
      // The copying happens in doFirst, so the fileNames and groups scripts are read when the task
      // runs, not at configuration. Both must then be set. A missing include is replaced by a
      // script that sets project.ext.include to null, so the generated memoize task can still read
      // project.include.
      doFirst {
        File dir = projectDir.get().asFile
        dir.mkdirs()
        File fileNamesFile = new File(dir, 'fileNames.gradle')
        fileNamesFile.text = fileNames.text
        File groupsFile = new File(dir, 'groups.gradle')
        groupsFile.text = groups.text
        File includesFile = new File(dir, 'include.gradle')
        includesFile.text = include != null ? include.text : 'project.ext.include = null'
      }
      // Values are interpolated now, at configuration time. Backslashes become forward slashes so
      // that a Windows path such as C:\b\x doesn't turn into escape sequences inside the
      // single-quoted literals of the generated script.
      build =
"""
import com.dorvorix.wrench.steps.publishing.MemoizeInstallation

buildscript {
    dependencies {
        classpath("com.dorvorix.wrench:dorvorix-wrench-steps:${dorvorixVersion}") {
            exclude group: 'com.dorvorix.gradle', module: 'dorvorix-gradle-databases'
        }
    }
}

plugins {
    id 'maven-publish'
}

apply(plugin: 'com.dorvorix.wrench.steps')

apply(from: 'fileNames.gradle')
apply(from: 'groups.gradle')
apply(from: 'include.gradle')

task memoize(type: MemoizeInstallation) {
    artifactName = '${artifactName}'
    dependency = '${dependency}'
    destinationFile = new File('${dependenciesMemo.absolutePath.replace('\\', '/')}')
    file = new File('${file.absolutePath.replace('\\', '/')}')
    fileNames = project.fileNames
    groups = project.groups
    include = project.include
    source = new File('${source.absolutePath.replace('\\', '/')}')
    logger.lifecycle('maven.repo.local=' + System.getProperty('maven.repo.local'))
}

task run(dependsOn: 'memoize')
"""
      // All three steps use the same properties and settings text.
      properties = formatProperties()
      settings = formatSettings()
    })

    project.tasks.register('memoize', Delegation, {
      projectDir.set(getMemoizeDir())
    })
  }

  /** Resolve dependency locations in target repository. */
  void configureResolution() {
    project.tasks.register('setupResolve', Setup, {
      projectDir.set(getResolveDir())
      // The escaped \${mavenContextUrl} and \${mavenRepoKey} are left for the generated build to
      // resolve. Those, mavenUser and mavenToken aren't written by formatProperties, so the nested
      // build must get them from elsewhere. replaceAll takes a regex here, so '\\\\' matches a
      // single backslash, the same effect as replace in the other scripts.
      build =
"""
import com.dorvorix.wrench.steps.publishing.ResolveInstallation

buildscript {
    dependencies {
        classpath("com.dorvorix.wrench:dorvorix-wrench-steps:${dorvorixVersion}") {
            exclude group: 'com.dorvorix.gradle', module: 'dorvorix-gradle-databases'
        }
    }
}

plugins { 
    id 'maven-publish'
}

apply(plugin: 'com.dorvorix.wrench.steps')

repositories {
    maven {
        url "\${mavenContextUrl}/\${mavenRepoKey}"
        credentials {
            username mavenUser
            password mavenToken
        }
    }
    mavenLocal()
    mavenCentral() 
}

task resolve(type: ResolveInstallation) {
    artifactName = '${artifactName}'
    dependency = '${dependency}'
    file = new File('${file.absolutePath.replaceAll('\\\\', '/')}')
    source = new File('${dependenciesMemo.absolutePath.replaceAll('\\\\', '/')}')
    resolved = new File('${resolvedMemo.absolutePath.replaceAll('\\\\', '/')}')
    unmatched = new File('${unmatchedMemo.absolutePath.replaceAll('\\\\', '/')}')
    unresolved = new File('${unresolvedMemo.absolutePath.replaceAll('\\\\', '/')}')
    logger.lifecycle('maven.repo.local=' + System.getProperty('maven.repo.local'))
}

task run(dependsOn: 'resolve')
"""
      properties = formatProperties()
      settings = formatSettings()
    })

    project.tasks.register('resolve', Delegation, {
      projectDir.set(getResolveDir())
    })
  }

  /** Publish dependencies to a repository. */
  void configureTransfer() {
    project.tasks.register('setupTransfer', Setup, {
      projectDir.set(new File(project.buildDir, 'tmp/transfer'))
      // artifactoryVersion and mavenRepoKeyPublish are plain names in the script, read from the
      // properties that formatProperties writes. Only the run target is chosen here:
      // publishToMavenLocal when localOnly is set, otherwise artifactoryPublish.
      build =
"""
import com.dorvorix.wrench.steps.publishing.TransferInstallation

buildscript {
    dependencies {
        classpath("com.dorvorix.wrench:dorvorix-wrench-steps:${dorvorixVersion}") {
            exclude group: 'com.dorvorix.gradle', module: 'dorvorix-gradle-databases'
        }
    }
}

plugins { 
    id 'maven-publish'
    id 'com.jfrog.artifactory' version artifactoryVersion
}

apply(plugin: 'com.dorvorix.wrench.steps')

task transfer(type: TransferInstallation) {
    artifactName = '${artifactName}'
    dependency = '${dependency}'
    file = new File('${file.absolutePath.replace('\\', '/')}')
    source = new File('${dependenciesMemo.absolutePath.replace('\\', '/')}')
    transitive = ${formatTransitive()}
    resolved = new File('${resolvedMemo.absolutePath.replace('\\', '/')}')
    unmatched = new File('${unmatchedMemo.absolutePath.replace('\\', '/')}')
    unresolved = new File('${unresolvedMemo.absolutePath.replace('\\', '/')}')
    logger.lifecycle('maven.repo.local=' + System.getProperty('maven.repo.local'))
}

artifactory {
    contextUrl = mavenContextUrl
    publish {
        repository {
            repoKey = mavenRepoKeyPublish
            username = mavenUser
            password = mavenToken
            maven = true
        }
        defaults {
            publications('ALL_PUBLICATIONS')
        }
   }
}

publishToMavenLocal.dependsOn('transfer')
artifactoryPublish.dependsOn('transfer')
artifactoryPublish.publications(transfer.publicationNames)

publish.dependsOn(publishToMavenLocal)
publish.dependsOn(artifactoryPublish) 

task run(dependsOn: '${localOnly ? 'publishToMavenLocal' : 'artifactoryPublish'}')

"""
      properties = formatProperties()
      settings = formatSettings()
    })

    // Read eagerly, outside the lazy registration closure, and captured, so the delegated transfer
    // follows the outer build's --refresh-dependencies flag.
    Boolean isRefreshDependencies = project.gradle.startParameter.isRefreshDependencies()
    project.tasks.register('transfer', Delegation, {
      projectDir.set(getTransferDir())
      refreshDependencies = isRefreshDependencies
    })
  }

  /**
   * Produces gradle.properties text for the generated builds. For example, repoKey 'libs' becomes
   * mavenRepoKeyPublish=libs, which the transfer script's artifactory block uses. The
   * maven.repo.local line is added only when the outer JVM has that system property, and the
   * systemProp. prefix makes the nested build set the same property, so it uses the same local
   * Maven repository.
   */
  String formatProperties() {
    String content =
"""
artifactoryVersion=$artifactoryVersion
dorvorixVersion=$dorvorixVersion
mavenRepoKeyPublish=$repoKey
"""
    if (System.getProperty('maven.repo.local') != null)
      content = content +
"""
systemProp.maven.repo.local=${System.getProperty('maven.repo.local').replace('\\', '\\\\')}
"""
    content
  }

  /**
   * Supplies pluginManagement repositories so the generated builds can resolve plugins such as
   * com.jfrog.artifactory. The escaped placeholders are resolved by the nested build.
   */
  static String formatSettings() {
"""
pluginManagement {
    repositories {
        maven {
            url "\${mavenContextUrl}/\${mavenRepoKey}"
            credentials {
                username mavenUser
                password mavenToken
            }
        }
        mavenLocal()
        gradlePluginPortal()
        mavenCentral() 
    }
}
        """
  }

  /**
   * Renders transitive as Groovy list-literal text for the transfer script. null gives '[]', and a
   * List such as [' a', 'b '] gives ['a','b']. A non-List value is inserted as its trimmed text,
   * and blank text falls back to '[]'.
   */
  String formatTransitive() {
    if (transitive == null)
      '[]'
    else if (!(transitive instanceof List)) {
      String trimmed = transitive.toString().trim()
      !trimmed.isEmpty() ? trimmed : '[]'
    }
    else
      "[${transitive.collect({ "'${it.trim()}'" }).join(',')}]"
  }

}
