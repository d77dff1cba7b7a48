/*
 * Splits a dependency notation into its type and Maven coordinates, rejecting classifier forms and
 * anything that is not exactly three colon-separated parts.
 */
package com.dorvorix.wrench.steps

import org.gradle.api.GradleException

/**
 * Parses dependencies of the form 'groupId:artifactId:version@type'.
 * The '@type' part is optional. Returns a map like this:
 * <pre>
 * [
 *   type: 'type',
 *   groupId: 'groupId',
 *   artifactId: 'artifactId',
 *   version: 'version'
 * ]
 * </pre>
 */
class DependencyParser {

    static Map<String, String> apply(String dependency) {
        assert null != dependency && !dependency.isEmpty()
        Map parsed = [:]
        parsed.type = parseDependencyType(dependency)
        String subject = stripType(dependency)
        String[] segments = subject.split(':')
        // Java split drops trailing empty strings, so 'a:b:' gives two segments and hits the
        // default error, while 'a:b:c:d' is rejected as a classifier.
        switch (segments.length) {
            case 3:
                parsed.groupId = segments[0]
                parsed.artifactId = segments[1]
                parsed.version = segments[2]
                break
            case 4:
                throw new GradleException("Dependency may not specify classifier: ${dependency}")
            default:
                throw new GradleException("Unable to parse dependency: ${dependency}")
        }
        parsed
    }

    static String parseDependencyType(String dependency) {
        String type = PublishInstallation.DEFAULT_TYPE
        if (dependency.contains('@')) {
            int offset = dependency.indexOf('@')
            // Everything after the first '@' is the type, so 'g:a:1.0@zip' gives 'zip'; without
            // any '@' the default type applies.
            type = dependency.substring(offset + 1)
        }
        type
    }

    static String stripType(String dependency) {
        int offset = dependency.indexOf('@')
        // An '@' at offset 0 is not treated as a separator, so the string is returned whole.
        0 < offset ? dependency.substring(0, offset) : dependency
    }

}
