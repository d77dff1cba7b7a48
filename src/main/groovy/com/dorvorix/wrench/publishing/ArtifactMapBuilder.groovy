/*
 * Builds mutable maps that describe artifacts for publishing, keyed by names such as artifactId,
 * version, type, file, checksum, groupId, pom, publicationName and publication. A builder starts
 * either from a file, whose name is split into artifactId, version and type by parseFileName, or
 * from an existing map. The with-methods then add entries in place and return the builder for
 * chaining. Later steps hand the map to Publishing, so entries added earlier are visible to them.
 * Failures are rethrown as GradleException with the file name or map in the message.
 */
package com.dorvorix.wrench.publishing

import com.dorvorix.security.Digests
import com.dorvorix.wrench.publishing.lookup.Groups

import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.slf4j.Logger

/**
 * Builds maps describing artifacts.<p>
 *
 * TODO: Replace by class Artifact.
 */
class ArtifactMapBuilder {
    /**
     * The map being built.
     */
    Map<String, Object> map
    /**
     * A logger.
     */
    Logger logger

    /**
     * Create an initial artifact map.
     * @param map The initial map
     * @param logger A logger
     */
    protected ArtifactMapBuilder(Map<String, Object> map, Logger logger) {
        this.map = map
        this.logger = logger
        // Groovy assertions are always enabled, so a null logger raises an AssertionError, which
        // from(Map) wraps in a GradleException.
        assert null != logger : 'No logger provided.'
    }

    /**
     * Create an initial artifact map from a file.
     * @param file A file for which to create an artifact map
     * @param logger A logger
     * @return The artifact map builder
     */
    static ArtifactMapBuilder from(File file, Logger logger) {
        try {
            Map parsed = parseFileName(file.name)
            // The file entry is what withChecksum later needs to compute a checksum.
            parsed.file = file
            return ArtifactMapBuilder.from(parsed, logger)
        } catch (Throwable t) {
            // Errors from parseFileName are already GradleExceptions and get wrapped once more
            // here.
            throw new GradleException("Failed to process ${file.getName()}", t)
        }
    }

    /**
     * Create an initial artifact map from a map.
     * @param map The initial map
     * @param logger A logger
     * @return The artifact map builder
     */
    static ArtifactMapBuilder from(Map<String, Object> map, Logger logger) {
        try {
            return new ArtifactMapBuilder(map, logger)
        } catch (Throwable t) {
            throw new GradleException("Failed to process ${map}", t)
        }
    }

    /**
     * Check if the map has a checksum and add one if not.
     *
     * @return this
     */
    ArtifactMapBuilder withChecksum() {
        // An existing checksum is kept as is and no file is read.
        if (map.containsKey('checksum')) {
            return this
        }
        if (!map.containsKey('file')) {
            throw new GradleException("Unable to compute checksum without file: ${map}")
        }
        logger.debug("Computing checksum for ${map.file}...")
        long t0 = System.nanoTime()
        // The digest is computed over the file's contents, so this step's cost grows with file
        // size, which is why its duration is logged.
        map['checksum'] = Digests.sha1(map.file as File)
        long t1 = System.nanoTime()
        long ms = TimeUnit.NANOSECONDS.toMillis(t1 - t0)
        logger.lifecycle("Computed checksum ${map.checksum} in ${ms} [ms] for ${map.file}.")
        return this
    }

    /**
     * Check if the map has a group identifier and add it if not, using a group
     * lookup utility to decide a group identifier.
     * @param groups A group lookup utility
     * @return this
     */
    ArtifactMapBuilder withGroupId(Groups groups) {
        // The lookup runs even when the map already has a group identifier; its result is then
        // used only if that identifier is absent or null.
        return withGroupId(groups.lookup(map))
    }

    /**
     * Check if the map has a group identifier and add it if not.
     * @param groupId A default group identifier
     * @return this
     */
    ArtifactMapBuilder withGroupId(String groupId) {
        // A groupId key present with a null value counts as missing and is replaced.
        if (!(map.containsKey('groupId') && null != map.groupId)) {
            map.putAll(['groupId': groupId])
        }
        return this
    }

    /**
     * Add a POM file generation specification to the map.
     * @param project A Gradle project
     * @return this
     */
    ArtifactMapBuilder withPomFile(Project project) {
        // Unlike the checksum and groupId steps, this and the next two methods overwrite any
        // existing entry.
        map.put('pom', Publishing.createArtifactPomFile(project, map))
        return this
    }

    /**
     * Add a publication name to the map.
     * @param publicationNamePrefix A prefix for the publication name
     * @return this
     */
    ArtifactMapBuilder withPublicationName(String publicationNamePrefix) {
        map.putAll(['publicationName':Publishing.createPublicationName(publicationNamePrefix, map)])
        return this
    }

    /**
     * Add a publication to the map.
     * @param project A Gradle project
     * @return this
     */
    ArtifactMapBuilder withPublication(Project project, Configuration configuration) {
        map.put('publication', Publishing.createPublication(project, configuration, map))
        return this
    }

    /**
     * Retrieve the map being built.
     * @return The artifact map just built
     */
    Map<String, Object> build() {
    	// Returns the builder's own map rather than a copy, so later calls on this builder still
    	// change it.
    	return map
    }

    /**
     * Parses (apparent) artifact version as well as artifact identifier and
     * artifact type from a file name.<p>
     * TODO: Implement an artifact class instead, and use it in preference to
     *   the artifact map.
     * @param fileName The file name to parse
     * @return The artifact map derived from the file name
     */
    static Map<String, Object> parseFileName(String fileName) {
        try {
            // Looking for hyphen followed by digit, which occurs in names
            // like aspectjtools-1.8.13.jar, for instance
            Pattern pattern = Pattern.compile('(-\\d)')
            Matcher matcher = pattern.matcher(fileName)
            // With no hyphen followed by a digit, find() fails and start(1) below throws
            // IllegalStateException, which selects the fallback.
            matcher.find()
            int versionOffset = 0
            try {
                // For aspectjtools-1.8.13.jar the match starts at 12, giving 13, and with
                // extensionOffset 20 the result is aspectjtools, 1.8.13 and jar.
                versionOffset = matcher.start(1) + 1
            } catch (IllegalStateException ignored) {
                // There's no version, and will be no file name stem either
                versionOffset = fileName.lastIndexOf('-') + 1
            }
            // Is 0 when the name has no dot.
            int extensionOffset = fileName.lastIndexOf('.') + 1
            return [
                    'artifactId':getArtifactId(fileName, versionOffset),
                    'version':getArtifactVersion(fileName, versionOffset, extensionOffset),
                    'type':getArtifactType(fileName, extensionOffset)]
        } catch (Throwable t) {
            throw new GradleException("Unable to create artifact map for ${fileName}.", t)
        }
    }

    /**
     * Infers an artifact identifier from a file name.
     * @param fileName The file name
     * @param versionOffset The offset of the version substring
     * @return The inferred artifact identifier
     */
    static String getArtifactId(String fileName, int versionOffset) {
        try {
            // The minus one drops the hyphen that precedes the version.
            return fileName.substring(0, versionOffset - 1)
        } catch (Throwable t) {
            throw new GradleException("Unable to get artifact identifier from file name: ${fileName}.", t)
        }
    }

    /**
     * Infers an artifact version from a file name.
     * @param fileName The file name
     * @param versionOffset The offset of the version substring
     * @param extensionOffset The offset of the file extension
     * @return The inferred artifact version
     */
    static String getArtifactVersion(String fileName, int versionOffset, int extensionOffset) {
        try {
            if (extensionOffset < versionOffset) {
                // Applies when no dot follows the version start, e.g. tool-1 gives extensionOffset
                // 0 and version 1.
                return fileName.substring(versionOffset)
            }
            // The minus one excludes the dot before the extension.
            return fileName.substring(versionOffset, extensionOffset - 1)
        } catch (Throwable t) {
            throw new GradleException("Unable to get artifact version from file name: ${fileName}.", t)
        }
    }

    /**
     * Infers an artifact type from a file name.
     * @param fileName The file name
     * @param extensionOffset The offset of the file extension
     * @return The inferred artifact type
     */
    static String getArtifactType(String fileName, int extensionOffset) {
        try {
            // Only a name without a dot reaches this, and it yields an empty type.
            if (extensionOffset <= 0) {
                return ''
            }
            return fileName.substring(extensionOffset)
        } catch (Throwable t) {
            throw new GradleException("Unable to get artifact type from file name: ${fileName}.", t)
        }
    }
}
