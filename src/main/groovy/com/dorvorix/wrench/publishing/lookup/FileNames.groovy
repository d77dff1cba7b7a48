/*
 * Resolves a file to a map of coordinates: an exact file-name entry in the mapping comes first,
 * then each mask closure is tried in list order and the first non-null result is taken. The File
 * overload delegates to the name overload and adds the file to the result.
 */
package com.dorvorix.wrench.publishing.lookup

/**
 * A collection of artifacts whose coordinates can be determined from their file names,
 * either from an explicit mapping of exact file names to coordinates, or from a type
 * of mask that can be used to parse out coordinates that are embedded in the file names.
 */
class FileNames implements Lookup<File, Map<String, Object>> {

  /** Provides exact matching from file names to coordinates. */
  Map<String, Map<String, Object>> mapping

  /** Can derive coordinates a general pattern matching the names of many different files. */
  List<Closure<Map<String, Object>>> masks

  protected FileNames(
    Map<String, Map<String, Object>> mapping,
    List<Closure<Map<String, Object>>> masks = []
  ) {
    this.mapping = mapping
    this.masks = masks
  }

  static FileNames create(Map<String, Map<String, Object>> mapping) {
    return new FileNames(mapping)
  }

  static FileNames create(
    Map<String, Map<String, Object>> mapping,
    List<Closure<Map<String, Object>>> masks
  ) {
    return new FileNames(mapping, masks)
  }

  /**
   * Absent or empty options fall back to an empty mapping and an empty mask list, so lookup never
   * works on null collections.
   */
  static FileNames from(Map<String, Object> options) {
    return create(
      (options.mapping ?: [:]) as Map,
      (options.masks ?: []) as List
    )
  }

  static FileNames create() {
    return from([:])
  }

  @Override
  Map<String, Object> lookup(File file) {
    Map artifact = lookup(file.getName())
    // Null means neither the mapping nor any mask recognised the name, and null is returned
    // unchanged.
    if (artifact != null)
      artifact = artifact + [file: file]
    return artifact
  }

  Map<String, Object> lookup(String fileName) {
    // Groovy assertions always run, so a null or empty name raises an AssertionError instead of
    // returning null.
    assert null != fileName : "null file name"
    assert !fileName.isEmpty() : "empty file name"
    // Exact entries win over masks, even when a mask would also match that name.
    if (mapping.containsKey(fileName))
      return mapping[fileName]
    // The first mask that yields coordinates for the file name wins
    Map masked = masks.collect { Closure<Map<String, Object>> mask -> mask.call(fileName) }.find { it != null }
    return masked
  }
}
