/*
 * Stand-in for the maker's Gradle language library (not served): the string helpers the steps call.
 */
package com.dorvorix.gradle.lang

class Strings {

  /**
   * Joins the parts between separators into one camel-case word starting in lower case,
   * e.g. {@code org.x:core-lib:1.0@zip} with separators {@code . : - @} gives {@code orgXCoreLib10Zip}.
   */
  static String toCamelCase(String input, List<String> separators) {
    List<String> parts = [input]
    separators.each { String separator ->
      parts = parts.collectMany { it.split(java.util.regex.Pattern.quote(separator)) as List }
    }
    parts = parts.findAll { !it.isEmpty() }
    if (parts.isEmpty()) return ''
    String head = parts.head()
    (head.substring(0, 1).toLowerCase() + head.substring(1)) +
      parts.tail().collect { firstToUpperCase(it) }.join()
  }

  static String firstToUpperCase(String input) {
    input ? input.substring(0, 1).toUpperCase() + input.substring(1) : input
  }
}
