/*
 * Defines a Gradle task base that publishes one artifact described by a Maven dependency string.
 * Configuration follows a fixed sequence: the closure runs, the coordinates are parsed, a subclass
 * resolves the file, the artifact map is built, and then optional hooks run before the subclass
 * builds the artifact list. At execution the task does nothing when no dependency is set.
 * Otherwise it runs the before-checks, execute, the after-checks and memo logging, and each of
 * these is an empty hook here. Subclasses report per-artifact problems, which are merged into one
 * GradleException message.
 */
package com.dorvorix.wrench.steps.publishing

import com.dorvorix.wrench.publishing.DependencyFormatter
import com.dorvorix.wrench.publishing.DependencyParser

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * An abstract base class for tasks that publish artifacts.
 */
abstract class Publish extends DefaultTask {

    static final String DEFAULT_TYPE = 'jar'

    static final String ERROR_ABORT_UNABLE_TO_PROCESS =
        'Aborting; unable to process artifacts'

    /** The Maven dependency notation for the artifact. */
    @Internal
    String dependency

    /** The artifact name. */
    @Internal
    String artifactName

    /** The artifact group id. */
    @Internal
    String groupId

    /** The artifact id. */
    @Internal
    String artifactId

    /** The artifact version. */
    @Internal
    def version

    /** The artifact type. */
    @Internal
    String type

    /** The artifact file. */
    @Internal
    File file

    /**
     * The artifact map;
     * created when the task is configured, and populated
     * with publication coordinates as part of the configuration.
     */
    @Internal
    MapProperty<String, Object> artifactMap

    /**
     * The artifact source.
     */
    @Internal
    def source

    /**
     * The artifacts that are to be processed.
     */
    @Internal
    List<Map<String, Object>> artifacts

    /**
     * The condition for inclusion.
     */
    @Internal
    def include

    /**
     * The condition for exclusion.
     */
    @Internal
    def exclude

    /**
     * Configures the task.
     * @param closure A closure that configures the task
     */
    @Override
    Task configure(Closure closure) {
        // The property is created before the closure runs, so the configuring closure sees a
        // non-null property. Each configure call replaces any earlier map.
        artifactMap = project.objects.mapProperty(String, Object)
        super.configure(closure)
        // Returning here skips every assertion, so a task with a null or blank dependency
        // configures cleanly and its action later does nothing.
        if (isNoDependencyConfigured()) return this
        configureCoordinatesIf()
        configureFileIf()
        configureArtifactMap()
        configureMemosIf()
        configureConfigurationsIf()
        configureArtifacts()
        this
    }

    /**
     * Checks whether this task is configured,
     * i.e. whether a dependency was passed to the task or not.
     * If no dependency was passed, then the rest of the task is (silently) skipped.
     * @return {@code false} if the task has been configured, {@code true} otherwise
     */
    @Internal
    boolean isNoDependencyConfigured() { dependency == null || dependency.trim().empty }

    /**
     * Parses a dependency (Maven notation) and stores the values
     * in the corresponding task properties.
     */
    void configureCoordinatesIf() {
        project.logger.info "Setting coordinates from dependency: ${dependency}."
        // This runs after super.configure, so the parsed values overwrite any groupId, artifactId
        // or version the closure set.
        Map parsed = DependencyParser.apply(dependency)
        groupId = parsed.groupId
        artifactId = parsed.artifactId
        version = parsed.version
        // The elvis operator turns any Groovy-falsy type, such as an empty string, into null.
        type = parsed.type ?: null
        project.logger.info(
            "Parsed Maven coordinates: ${groupId}:${artifactId}:${version}@${type}.")
    }

    abstract void configureFileIf()

    void configureConfigurationsIf() { }

    void configureArtifactMap() {
        // Groovy asserts are always enabled, so a missing value stops configuration with the given
        // message instead of producing a partial map.
        assert(null != artifactName) :
            'Set artifactName'

        assert(null != groupId) :
            'Set dependency or groupId'

        assert(null != artifactId) :
            'Set dependency or artifactId'

        assert(null != version) :
            'Set dependency or version'

        assert(null != file) :
            'Set artifact file'

        // The map holds exactly these six entries, and publicationName starts equal to
        // artifactName.
        artifactMap.set([
            name: artifactName,
            groupId: groupId,
            artifactId: artifactId,
            version: version,
            file: file,
            publicationName: artifactName // Defaults to the artifact name
        ])
        // The map is read back from the property so the log shows what was actually stored.
        Map value = artifactMap.get()
        project.logger.info(
            "Set artifact map:\n" +
                "... name:               ${value.name}\n" +
                "... groupId:            ${value.groupId}\n" +
                "... artifactId:         ${value.artifactId}\n" +
                "... version:            ${value.version}\n" +
                "... file:               ${value.file}\n" +
                "... publicationName:    ${value.publicationName}")
    }

    void configureMemosIf() { }

    static File getDefaultMemoFile(Task task, String baseName) {
        // For a task named publishFoo and baseName memo.txt, the result is
        // buildDir/tmp/publishFoo/memo.txt.
        new File(getDefaultMemoDir(task), baseName)
    }

    static def getDefaultMemoDir(Task task) {
        new File(task.project.buildDir, "tmp/${task.name}")
    }

    abstract void configureArtifacts()

    /**
     * Executes the task.
     */
    @TaskAction
    void apply() {
        if (isNoDependencyConfigured()) return
        // This ensures the build directory exists before any hook runs.
        project.buildDir.mkdirs()
        checkMemosBefore()
        checkArtifactsBefore()
        execute()
        checkMemosAfter()
        checkArtifactsAfter()
        logMemos()
    }

    void checkMemosBefore() { }

    void checkMemosAfter() { }

    /**
     * Leaves an empty, newly created file, creating missing parent directories first. Any step
     * that fails throws a GradleException rather than carrying on.
     */
    static void initializeMemo(File file) {
        if (!file.parentFile.exists()) {
            boolean created = file.parentFile.mkdirs()
            if (!created) throw new GradleException(
                "Unable to create directory: ${file.parentFile}.")
        }
        // Deleting an existing file first means the memo never keeps content from an earlier run.
        if (file.exists()) {
            boolean deleted = file.delete()
            if (!deleted) throw new GradleException(
                "Unable to delete existing file: ${file}.")
        }
        boolean created = file.createNewFile()
        if (!created) throw new GradleException(
            "Unable to create file: ${file}.")
    }

    void checkArtifactsBefore() { }

    void checkArtifactsAfter() { }

    void checkArtifacts() {
        // This requires that configureArtifacts has set artifacts. A null result from
        // checkArtifact means the artifact passed, and non-null problem maps are kept in artifact
        // order.
        List problems = artifacts.collect { checkArtifact(it) }.findAll { it != null }
        if (!problems.isEmpty()) fail(problems)
    }

    abstract Map<String, Object> checkArtifact(Map<String, Object> artifact)

    void fail(List<Map<String, Object>> problems) {
        StringBuilder builder = new StringBuilder("${ERROR_ABORT_UNABLE_TO_PROCESS}:\n")
        // Each formatted problem is appended to the one builder that already holds the abort
        // header.
        StringBuilder message = problems.inject(builder)
        { StringBuilder b, Map<String, Object> p -> b.append(formatProblem(p)); b }
        throw new GradleException(message.toString())
    }

    /**
     * Expects an artifact map and a messages list. For two messages the output is the dependency
     * line, one indented line per message, and then the formatted artifact map.
     */
    String formatProblem(Map<String, Object> problem) {
        Map artifactMap = problem.artifact as Map
        List messages = problem.messages as List
        "... ${DependencyFormatter.formatDependency(artifactMap)}\n" +
        "... ... ${messages.join('\n... ... ')}\n" +
        "... ... ${DependencyFormatter.formatArtifactMap(artifactMap)}\n"
    }

    /**
     * Default action publishes nothing, so subclasses supply the actual work.
     */
    void execute() { }

    void logMemos() { }
}
