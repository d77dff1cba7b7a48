/*
 * Builds text forms of artifacts that are described as maps with keys such as groupId, artifactId,
 * version, classifier, type, checksum and file. formatDependency produces the coordinate core.
 * formatArtifactMap puts "maven:" in front of that core and appends optional checksum and file
 * cells. formatArtifacts joins one such row per artifact. formatBaseName derives a file name, and
 * formatArtifactName derives a DSL name. All members are static and share no mutable state; the
 * two contains checks guard every optional key.
 */
package com.dorvorix.wrench.publishing

import com.dorvorix.gradle.lang.Strings

/**
 * Methods/constants for generating dependency notations/names from sets of artifacts.
 */
class DependencyFormatter {

  static final String CLASSIFIER = 'classifier'
  static final String CHECKSUM = 'checksum'

  static final Character DEFAULT_CELL_DELIMITER = ';'
  static final Character DEFAULT_QUOTE_CHARACTER = '"'
  static final String DEFAULT_ROW_DELIMITER = '\n'

  static final String DEFAULT_ARTIFACT_TYPE = 'jar'
  /**
   * Evaluates to ".jar"; formatBaseName appends it when the map has no usable type.
   */
  static final String DEFAULT_FILE_EXTENSION = '.' + DEFAULT_ARTIFACT_TYPE

  static final String DEFAULT_ROW_PREFIX = ''

  static final String FILE = 'file'
  static final String MAVEN = 'maven'
  static final String TYPE = 'type'

  /**
   * Formats an artifact description.
   * @param artifactMap The artifact description
   * @return The formatted string: maven:groupId:artifactId:version[:classifier][@type][;checksum:<checksum>][;file:<path>]
   */
  static String formatArtifactMap(Map<String, Object> artifactMap) {
    return formatArtifactMap([:], artifactMap)
  }

  /**
   * Formats an artifact description.
   * @param options Formatting options; cellDelimiter replaces the default delimiter
   * @param artifactMap The artifact description
   * @return The formatted string: maven:groupId:artifactId:version[:classifier][@type][;checksum:<checksum>][;file:<path>]
   */
  static String formatArtifactMap(Map<String, Object> options, Map<String, Object> artifactMap) {
    // Elvis fallback: a missing, null or empty cellDelimiter option yields ';'.
    String delimiter = options.cellDelimiter ?: DEFAULT_CELL_DELIMITER
    // Example: groupId g, artifactId a, version 1 and checksum abc give
    // "maven:g:a:1;checksum:abc".
    StringBuilder builder = new StringBuilder(MAVEN + ":" + formatDependency(artifactMap))
    if (containsNonNull(artifactMap, CHECKSUM)) {
      builder.append(delimiter + CHECKSUM + ":" + artifactMap.checksum)
    }
    if (containsNonNull(artifactMap, FILE)) {
      // The file value is read through its absolutePath property, as on java.io.File, so the
      // written path is absolute.
      builder.append(delimiter + FILE + ":" + artifactMap.file.absolutePath)
    }
    return builder.toString()
  }

  /**
   * Formats an artifact list.
   * @param artifacts The artifacts descriptions
   * @return The formatted string, one row per artifact {@link #formatArtifactMap}
   */
  static String formatArtifacts(List<Map<String, Object>> artifacts) {
    return formatArtifacts([:], artifacts)
  }

  /**
   * Formats an artifact list.
   * @param options Formatting options
   * @param artifacts The artifacts descriptions
   * @return The formatted string, one row per artifact {@link #formatArtifactMap}
   */
  static String formatArtifacts(Map<String, Object> options, List<Map<String, Object>> artifacts) {
    // Each row starts with the row prefix; rows are separated by the row delimiter:
    String rowDelimiter = options.rowDelimiter ?: DEFAULT_ROW_DELIMITER
    String rowPrefix = options.rowPrefix ?: DEFAULT_ROW_PREFIX
    // Options pass through to each row, so cellDelimiter applies too. Example: prefix "> " and two
    // artifacts give "> row1\n> row2". An empty list yields only the prefix.
    return rowPrefix + artifacts.collect {
      formatArtifactMap(options, it)
    }.join(rowDelimiter + rowPrefix)
  }

  /** An artifact name is a valid identifier for the Gradle DSL.
    * An identifier must start with a lowercase letter, a '$' sign or a '_'.
    * The name may contain alphanumeric characters, '$' and '_'. */
  static String formatArtifactName(Map<String, Object> spec) {
    // Falls back in order: explicit artifactName, then artifactId, then dependency. Blank values
    // count as missing. An explicit artifactName is returned unconverted, and the result is null
    // if all three are blank.
    String artifactName = spec.artifactName
    if (null == artifactName || artifactName.trim().isEmpty()) {
      artifactName = formatArtifactName(spec.artifactId as String)
    }
    if (null == artifactName || artifactName.trim().isEmpty()) {
      artifactName = formatArtifactName(spec.dependency as String)
    }
    return artifactName
  }

  static String formatArtifactName(String input) {
    // Null or whitespace-only input returns null, which lets the map overload move on to its next
    // fallback.
    if (null == input || input.trim().isEmpty()) {
      return null
    }
    // These four characters are passed to Strings.toCamelCase as the separators of Maven-style
    // text.
    return Strings.toCamelCase(
        input,
        [
            '.',
            ':',
            '-',
            '@'
        ]
    )
  }

  /** Just the base name without any path. */
  static String formatBaseName(Map<String, Object> artifactMap) {
    // Example: artifactId a, version 1.0, classifier sources and no type give "a-1.0-sources.jar".
    // With type pom the result is "a-1.0-sources.pom".
    StringBuilder builder = new StringBuilder(artifactMap.artifactId + '-' + artifactMap.version)
    if (containsNonEmptyString(artifactMap, CLASSIFIER)) {
      builder.append('-' + artifactMap.classifier)
    }
    if (containsNonEmptyString(artifactMap, TYPE)) {
      builder.append('.' + artifactMap.type)
    } else {
      builder.append(DEFAULT_FILE_EXTENSION)
    }
    return builder.toString()
  }

  /**
   * Format a Maven dependency string.
   * @param artifactMap The artifact to format
   * @return The dependency string
   */
  static String formatDependency(Map<String, Object> artifactMap) {
    StringBuilder builder =
        new StringBuilder(artifactMap.groupId + ":" + artifactMap.artifactId + ":" + artifactMap.version)
    if (containsNonEmptyString(artifactMap, CLASSIFIER)) {
      builder.append(":" + artifactMap.classifier)
    }
    // A "jar" type is left out as the default. Example: type pom with classifier tests gives
    // "g:a:1:tests@pom", so the classifier always precedes the type.
    if (containsNonEmptyString(artifactMap, TYPE) && DEFAULT_ARTIFACT_TYPE != artifactMap.type) {
      builder.append("@" + artifactMap.type)
    }
    return builder.toString()
  }

  /**
   * @param map The map to examine
   * @param propertyName The name of the property to check
   * @return true If the map contains a non-empty string
   */
  static boolean containsNonEmptyString(Map<String, Object> map, String propertyName) {
    // Whitespace-only values count as empty. Non-string values are judged by their toString form.
    return containsNonNull(map, propertyName) && !map[propertyName].toString().trim().isEmpty()
  }

  /**
   * @param map The map to examine
   * @param propertyName The name of the property to check
   * @return true If the given property is in the map and set to a non-null value
   */
  static boolean containsNonNull(Map<String, Object> map, String propertyName) {
    // An absent key and a key mapped to null both give false.
    return map.containsKey(propertyName) && null != map[propertyName]
  }
}
