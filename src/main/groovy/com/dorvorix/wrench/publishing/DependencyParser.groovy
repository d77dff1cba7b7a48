/*
 * Turns Gradle-style dependency notations into coordinate maps and reads CSV artifact memos whose
 * cells each hold one tagged value. A notation goes through parse, which takes the type after '@',
 * strips that suffix and splits the remainder on colons into group, artifact, version and an
 * optional classifier. Memo input from a file, string or reader becomes a list of CSV rows. Each
 * row is folded into one artifact map, and any cell tagged as Maven is routed back through the
 * same dependency parser.
 */
package com.dorvorix.wrench.publishing

import com.dorvorix.wrench.steps.publishing.Publish
import org.gradle.api.GradleException
import org.supercsv.io.CsvListReader
import org.supercsv.prefs.CsvPreference

/**
 * The {@code DependencyParser} parses dependencies.
 */
class DependencyParser {

  /**
   * Parses a dependency on the format used by Gradle.
   * @param dependency The dependency to parse
   * @return The coordinate specified by the dependency
   */
  static Map<String, String> apply(String dependency) {
    parse([:], dependency)
  }

  /**
   * Parses a dependency on the format used by Gradle.
   * @param options Options controlling the expected format and how to parse it
   * @param dependency The dependency to parse
   * @return The coordinate specified by the dependency
   */
  static Map<String, String> apply(
    Map<String, Object> options,
    String dependency) {
    parse(options, dependency)
  }

  /**
   * Parses a dependency on the format {@code <groupId>:<artifactId>:<version>[:<classifier>]@<type>}.
   * @param options Options controlling the expected format and how to parse it
   * @param dependency The dependency to parse
   * @return The coordinate specified by the dependency
   */
  static Map<String, String> parse(
    Map<String, Object> options,
    String dependency) {

    assert null != dependency && !dependency.isEmpty()
    Map parsed = [:]

    // Only a literal true adds the raw notation under the dependency key, so an absent or null
    // option leaves it out.
    if (true == options.includeDependency)
      parsed.dependency = dependency

    // The type is read before the '@' suffix is trimmed, because trimming discards it.
    parsed.type = parseDependencyType(dependency)

    String subject = trimType(dependency)

    // For "org.x:lib:1.0:sources@jar" the subject is "org.x:lib:1.0:sources", giving four
    // segments. Java's split drops trailing empty strings, so "a:b:1.0:" also yields three.
    String[] segments = subject.split(':')

    switch (segments.length) {
      case 4 :
        // Classifiers are rejected only when allowClassifier is explicitly false, so a missing
        // option permits them.
        if (false == options.allowClassifier) {
          throw new GradleException("Dependency may not specify classifier: ${dependency}")
        }
        parsed.classifier = segments[3]
        break
      case 3 :
        break
      // Two or fewer segments, or five or more, cannot be mapped to the coordinate fields.
      default:
        throw new GradleException("Unable to parse dependency: ${dependency}")
    }

    parsed.groupId = segments[0]
    parsed.artifactId = segments[1]
    parsed.version = segments[2]

    parsed
  }

  /**
   * Extracts the type from the dependency according to the formatting rules.
   * @param dependency The dependency to process
   * @return The type (default value if no type given)
   */
  static String parseDependencyType(String dependency) {
    String type = Publish.DEFAULT_TYPE
    // The type starts after the last '@', where trimType cuts, so "g:a:1@x@y" gives "y". Without
    // any '@' the default type is used.
    if (dependency.contains('@')) {
      int offset = dependency.lastIndexOf('@')
      type = dependency.substring(offset+1)
    }
    type.trim()
  }

  /**
   * Trim everything following and including the last period character of the given dependency.
   * @param dependency A dependency as specified by the Gradle format
   * @return The same format with the extension value removed
   */
  static String trimExtension(String dependency) {
    trimSuffix(dependency, '.')
  }

  /**
   * Trim everything following and including the last at sign ("@") character of the given dependency.
   * @param dependency A dependency as specified by the Gradle format
   * @return The same format with the type (if specified) trimmed
   */
  static String trimType(String dependency) {
    trimSuffix(dependency, '@')
  }

  /**
   * Trim the suffix following the last occurrence of the given delimiter.
   * @param dependency The string to trim
   * @param delimiter The delimiter (e.g. period)
   * @return The string with suffix removed, starting at the delimiter (exclusive)
   */
  static String trimSuffix(String dependency, String delimiter) {
    int offset = dependency.lastIndexOf(delimiter)
    // A delimiter at index 0 counts as absent, so "@jar" is returned unchanged. A string without
    // the delimiter is also returned as is.
    return 0 < offset ? dependency.substring(0, offset) : dependency
  }

  /**
   * Parse a file holding artifacts formatted as CSV records, where each field
   * has the format {@code <format>:<value>} as detailed in the method that creates the
   * file.
   * @param file The file to read
   * @return The artifacts specified
   */
  static List<Map> parseArtifactsMemo(File file) {
    parseArtifactsMemo([:], file)
  }

  /**
   * Parse a string holding artifacts formatted as CSV records, where each field
   * has the format {@code <format>:<value>} as detailed in the method that creates the
   * string.
   * @param content The artifacts to parse
   * @return The artifacts specified
   */
  static List<Map> parseArtifactsMemo(String content) {
    parseArtifactsMemo([:], content)
  }

  /**
   * Parse a file holding artifacts formatted as CSV records, where each field
   * has the format {@code <format>:<value>} as detailed in the method that creates the
   * file.
   * @param options Options controlling how to parse and how the CSV is formatted
   * @param file The file to read
   * @return The artifacts specified
   */
  static List<Map> parseArtifactsMemo(
    Map<String, Object> options,
    File file) {
    // The reader is closed in the finally block even when parsing throws.
    FileReader reader = new FileReader(file)
    try {
      parseArtifactsMemo(options, reader)
    }
    finally {
      if (reader != null) reader.close()
    }
  }

  /**
   * Parse a string holding artifacts formatted as CSV records, where each field
   * has the format {@code <format>:<value>} as detailed in the method that creates the
   * string.
   * @param options Options controlling how to parse and how the CSV is formatted
   * @param content The artifacts to parse
   * @return The artifacts specified
   */
  static List<Map> parseArtifactsMemo(
    Map<String, Object> options,
    String content) {
    // Leading and trailing whitespace is trimmed first, so blank padding around the memo does not
    // form extra rows.
    StringReader reader = new StringReader(content.trim())
    try {
      parseArtifactsMemo(options, reader)
    }
    finally {
      if (reader != null) reader.close()
    }
  }

  /**
   * Parse artifacts formatted as CSV records, where each field
   * has the format {@code <format>:<value>} as detailed in the method that creates the
   * file.
   * @param options Options controlling how to parse and how the CSV is formatted
   * @param reader Where to read from
   * @return The artifacts specified
   */
  static List<Map> parseArtifactsMemo(
    Map<String, Object> options,
    Reader reader) {
    // Rows are read fully into memory first, then each row is converted into one artifact map.
    parseArtifacts(options, readArtifactsMemo(options, reader))
  }

  /**
   * Returns each CSV record as a list of its cell strings, keeping the record order.
   */
  static List<List<String>> readArtifactsMemo(
    Map<String, Object> options,
    Reader reader) {
    CsvListReader csv = new CsvListReader(reader, createCsvPreference(options))
    List rows = new ArrayList()
    List row = null
    // Empty rows are skipped
    while (null != (row = csv.read()))
      if ( ! row.isEmpty() )
        rows.add(row)
    rows
  }

  /**
   * Each option overrides its DependencyFormatter default. Groovy's Elvis operator also falls back
   * on falsy values such as an empty string or 0, and the cell delimiter is converted to its int
   * character code.
   */
  static CsvPreference createCsvPreference(Map<String, Object> options) {
    new CsvPreference.Builder(
      ((options.quoteCharacter) ?: DependencyFormatter.DEFAULT_QUOTE_CHARACTER) as char,
      (int) (options.cellDelimiter ?: DependencyFormatter.DEFAULT_CELL_DELIMITER),
      (options.rowDelimiter ?: DependencyFormatter.DEFAULT_ROW_DELIMITER) as String).build()
  }

  static List<Map> parseArtifacts(
    Map<String, Object> options,
    List<List<String>> formatted) {
    formatted.collect { parseArtifact(options, it) }
  }

  static Map<String, Object> parseArtifact(
    Map<String, Object> options,
    List<String> cellValues) {
    // Maps parsed from the cells are merged left to right, so a key repeated in a later cell
    // overwrites the earlier value.
    cellValues.inject([:]) { Map<String, Object> artifact, String cellValue ->
      artifact.putAll(parseArtifactValues(cellValue))
      artifact
    }
  }

  static Map<String, Object> parseArtifactValues(String cellValue) {
    try {
      // The split happens at the first colon only, so a Maven tail such as "g:a:1.0@jar" keeps its
      // own colons.
      int offset = cellValue.indexOf(':')
      // With no colon, offset is -1, so substring throws and the catch below wraps that error.
      String head = cellValue.substring(0, offset)
      String tail = cellValue.substring(offset + 1)
      switch (head) {
        // A Maven cell yields the full coordinate map, including the raw notation under
        // dependency.
        case DependencyFormatter.MAVEN : return apply([includeDependency: true], tail)
        case DependencyFormatter.CHECKSUM : return [checksum: tail]
        case DependencyFormatter.FILE : return [file: new File(tail)]
      }
      // The unknown tag exception is also caught below and rethrown as a RuntimeException with
      // this as its cause.
      throw new GradleException("Unexpected artifact value type '${head}': ${cellValue}")
    }
    catch (Throwable t) {
      throw new RuntimeException("Unable to parse artifact values: ${cellValue}", t)
    }
  }
}
