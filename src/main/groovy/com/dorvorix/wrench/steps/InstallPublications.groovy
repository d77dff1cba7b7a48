/*
 * Implements a Gradle task that turns a nested publication specification into a tree of install
 * tasks. configure runs the user closure first, fills in a default destination directory, then
 * passes the publications value to configurePublications. That method recurses through the value:
 * a List becomes a chain of tasks that run one after another, a Set becomes independent sibling
 * tasks, and a Map becomes one InstallPublication task. This task depends on the root of the
 * generated tree, and each leaf task also depends on the dependencies this task had when it was
 * configured. Task names come from this task's name plus index suffixes, or from a Map's
 * artifactName.
 */
package com.dorvorix.wrench.steps

import com.dorvorix.gradle.lang.Strings
import com.dorvorix.gradle.util.Platforms
import com.dorvorix.wrench.publishing.DependencyFormatter
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

class InstallPublications extends DefaultTask {

    /**
     * In what folder will the artifacts be installed; defaults to the platform root directory.
     */
    @OutputDirectory
    @Optional File destinationDir

    /**
     * Nested List, Set or Map specification that configure expands; it is excluded from Gradle's
     * input tracking.
     */
    @Internal
    Collection<Object> publications

    InstallPublications() {
        this.group = 'installation'
    }

    @Override
    Task configure(Closure closure) {
        // The closure must run first because it sets destinationDir and publications, which the
        // next two steps read.
        super.configure(closure)
        configureDestinationDirIf()
        // The generated tasks are created while this argument is evaluated, so leaves receive only
        // the dependencies declared before the new lifecycle task is added.
        dependsOn(configurePublications(this.name, this.publications, this.dependsOn))
        this
    }

    void configureDestinationDirIf() {
        if (null == destinationDir)
            destinationDir = Platforms.rootDirectory
    }

    /**
     * Factory method that turns the publication specification into one or more task invocations.
     * There are three possible cases for the specification:
     * <pre>
     *      1. A {@code List} containing publication specifications for items that will be chained using
     *          the {@code inject()} function, so that each item depends on the one before it.
     *      2. A {@code Set} containing publication specifications for items that the lifecycle task
     *          depends on independently of each other.
     *      3. A {@code Map} publication specification.
     * </pre>
     * @param taskNamePrefix Base name of the task (refined in the process)
     * @param spec The specification to distinguish
     * @param dependencies The dependencies for the lifecycle task
     * @return A task that aggregates any lifecycle task(s) added in the process
     */
    protected Task configurePublications(
            final String taskNamePrefix,
            final Object spec,
            final Set<Object> dependencies) {
        // A null value fails the assertion, and a value that is not a List, Set or Map reaches the
        // GradleException.
        assert null != spec
        switch (spec) {
            case { it instanceof List }:
                return configurePublicationList(taskNamePrefix, spec as List, dependencies)
            case { it instanceof Set }:
                return configurePublicationSet(taskNamePrefix, spec as Set, dependencies)
            case { it instanceof Map }:
                return configurePublication(spec as Map, dependencies)
        }
        throw new GradleException("Unexpected ")
    }

    protected Task configurePublicationList(
            final String taskName,
            final List<Object> spec,
            final Set<Object> dependencies) {
        Integer index = 0
        // The list is reversed before injecting. For example, with spec [a, b, c] and name "inst",
        // c becomes inst_0 and the lifecycle task depends on it. Then b (inst_1) becomes a
        // dependency of c, and a (inst_2) becomes a dependency of b. As a result, a runs first.
        project.tasks.create(name: "${taskName}List") { Task lifecycleTask ->
            spec.reverse().inject(lifecycleTask) { Task t, Object s ->
                Task p = configurePublications(formatTaskName(taskName, index++), s, dependencies)
                t.dependsOn(p)
                p
            }
        }
    }

    protected Task configurePublicationSet(
            final String taskName,
            final Set<Object> spec,
            final Set<Object> dependencies) {
        // Each element is a direct dependency of the lifecycle task, so siblings have no ordering
        // between them.
        project.tasks.create(name: "${taskName}Set") { Task t ->
            spec.indexed().each { Integer i, Object s ->
                t.dependsOn(configurePublications(formatTaskName(taskName, i), s, dependencies))
            }
        }
    }

    protected Task configurePublication (
            final Map<String, Object> spec,
            final Set<Object> dependencies) {
        // This mutates the caller's map, because formatTaskName reads artifactName from the same
        // map.
        if (!spec.containsKey('artifactName'))
            spec.artifactName = DependencyFormatter.formatArtifactName(spec)
        // The map's meta.relativePath, if present, resolves under this task's destinationDir.
        final File destinationDir = getDestinationDir(spec, this.destinationDir)
        Class<? extends InstallPublication> taskClass = getTaskClass(spec)
        final String taskName = formatTaskName(spec)
        project.logger.info("Configuring installation task ${taskName} [${taskClass}]: ${spec}.")
        project.tasks.create(name: taskName, type: taskClass) { InstallPublication t ->
            t.group = 'installation'
            t.dependency = spec.dependency
            t.destinationDir = destinationDir
            // Every leaf carries the outer dependencies, so those run before any installation.
            dependencies.each { t.dependsOn(it) }
        }
    }

    /**
     * Format a {@code String} to use as the name of a task that will install
     * an artifact of some kind.
     *
     * @param prefix The task name prefix.
     * @param index The index within the parent task.
     * @return The formatted task name.
     */
    static String formatTaskName(final String prefix, final Integer index) {
        "${prefix}_${index}"
    }
    /**
     * Format a {@code String} to use as the name of a task that will install
     * an artifact of some kind.
     *
     * @param publication The publication specification.
     * @return The formatted task name.
     */
    static String formatTaskName(final Map<String, Object> publication) {
        final String artifactName = publication.artifactName
        // A null, empty or whitespace-only name is rejected.
        if (!artifactName?.trim())
            throw new GradleException("Artifact specification is missing artifactName property: ${publication}.")
        "install${Strings.firstToUpperCase(artifactName)}"
    }

    static File getDestinationDir(Map<String, Object> spec, File rootDir) {
        final String relativePath = spec?.meta?.relativePath
        // For example, a rootDir of /opt with relativePath 'lib' gives /opt/lib.
        relativePath != null ? new File(rootDir, relativePath) : rootDir
    }

    static Class<? extends InstallPublication> getTaskClass(Map<String, Object> spec) {
        // A missing meta map is treated as empty, which selects the default
        // InstallPublishedArchive.
        Map meta = spec.meta as Map ?: [:]
        if (!meta.containsKey('className'))
            return InstallPublishedArchive
        Class specified = Class.forName(meta.className as String)
        // Rejects a loaded class that is not a subtype of InstallPublication.
        if (!InstallPublication.isAssignableFrom(specified))
            throw new GradleException("Not a task implementation class: ${specified}")
        specified
    }

}
