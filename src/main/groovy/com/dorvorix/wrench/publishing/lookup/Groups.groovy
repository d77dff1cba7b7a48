/*
 * Resolves a Maven groupId for an artifact in a fixed order of precedence. An exact key match in
 * the mapping wins first. Next comes the first non-null answer from the mask closures, in list
 * order, then the configured default. If none of these gives an answer, a GroupNotFoundException
 * is thrown. Instances are built through the create overloads or from an options map and hold only
 * final state set at construction. The map-based lookup unpacks artifactId and version and
 * delegates to the two-argument form, where every check happens.
 */
package com.dorvorix.wrench.publishing.lookup

/**
 * Attempts to find the (Maven) <code>groupId</code> for a given artifact.
 * <p>
 * Tries to look the <code>artifactId</code> up in a map.
 * If that fails, each of a list of "masked lookups" is tried in order.
 * <p>
 * If the group can't be determined at that point, a fallback value is used, if possible,
 * but if and only if one was specified (see <code>defaultGroupId</code>).
 */
class Groups implements Lookup<Map<String, Object>, String> {
    /**
     * Extends Exception, but Groovy does not force callers of lookup to declare or catch it; it is
     * thrown only when no mapping entry, mask or default yields a group.
     */
    static class GroupNotFoundException extends Exception {
        GroupNotFoundException(String message) {
            super(message)
        }
    }
    static final String UNKNOWN = "UNKNOWN"
    /**
     * A map where the keys are artifact names or identifiers, while the values are group names.
     */
    final Map<String, String> mapping
    /**
     * A list of closures that takes an <code>artifactId</code> and a <code>version</code> and returns
     * something that can be used as a <code>groupId</code> (or null if there is no answer).
     */
    final List<Closure<String>> masks
    /**
     * If this value is not <code>null</code> <code>Groups</code> will not throw
     * an exception when it is unable to find a <code>groupId</code>;
     * instead, this value will be returned explicitly.
     */
    final String defaultGroupId
    /**
     * Use one of the <code>create</code> methods instead of this constructor.
     * @param mapping A map where the keys are artifact names or identifiers,
     *                while the values are group names
     * @param masks A list of closures that takes an artifact name and a version and returns
     *              something that can be used as a group name
     * @see #create(Map)
     * @see #create(Map, List)
     * @see #create(Map, List, String)
     */
    protected Groups(Map<String, String> mapping, List<Closure<String>> masks = [], defaultGroupId = null) {
        // The mapping and mask list are kept by reference as given, so later changes the caller
        // makes to them are seen by lookup.
        this.mapping = mapping
        this.masks = masks
        this.defaultGroupId = defaultGroupId
    }
    /**
     * The basic factory method with only the lookup map specified.
     * @param mapping A map with artifact name-to-group name mappings
     * @return A (new) instance configured with the given mapping
     */
    static Groups create(Map<String, String> mapping) {
        return new Groups(mapping)
    }
    /**
     * Creates a new {@code Groups} instance with the given mapping and masks.
     * @param mapping A map with artifact name-to-group name mappings
     * @param masks A list of closures that takes an artifact name and a version and returns
     *              something that can be used as a group name
     * @return A (new) instance configured with the given mapping and masks
     */
    static Groups create(Map<String, String> mapping, List<Closure<String>> masks) {
        // Passing null as the default keeps the failing behaviour, so lookup throws rather than
        // returning a fallback.
        return create(mapping, masks, null)
    }
    /**
     * A full factory method using the specified lookup map, masks and fallback value.
     * @param mapping A map with artifact name-to-group name mappings
     * @param masks A list of closures that takes an artifact name and a version and returns
     *              something that can be used as a group name
     * @param defaultGroupId A fallback value - if specified no error will be thrown when the
     *                       group name can't be determined, this value will be returned instead
     * @return A (new) instance configured with the given mapping, masks and fallback value
     */
    static Groups create(
        Map<String, String> mapping,
        List<Closure<String>> masks,
        String defaultGroupId
    ) {
        return new Groups(mapping, masks, defaultGroupId)
    }
    /**
     * Similar to {@code create} but using a data object
     * (instead of the parameters) to pass the settings.
     * @param options An object that can be passed as the input to a {@code create} method (possibly an empty map)
     * @return The result of calling {@code create} with the given options
     */
    static Groups from(Map<String, Object> options) {
        // Each option goes through Groovy truth: a missing or empty mapping becomes an empty map,
        // missing or empty masks become an empty list, and a falsy default becomes null. For
        // example, from([:]) yields an instance whose every lookup throws GroupNotFoundException.
        return create((options.mapping ?: [:]) as Map, (options.masks ?: []) as List, (options.default ?: null) as String)
    }
    /**
     * Wraps the <code>lookup(String artifactId, String version)</code> method.
     * @param artifactMap A map with values for the keys 'artifactId' and 'version'
     * @return The best guess for the group with the specified artifact and version
     */
    String lookup(Map<String, Object> artifactMap) {
        // Missing keys give null here, which the asserts in the two-argument lookup reject with an
        // AssertionError.
        return lookup(artifactMap.artifactId as String, artifactMap.version as String)
    }
    /**
     * Try to guess the (Maven) group name/ID based on the input and available data; fails fast unless a fallback
     * value is available (see {@code defaultGroupId}) when it will be returned instead.
     * @param artifactId The artifact name/ID
     * @param version The artifact version (passed along to the masks)
     * @return The most probable group name/ID based on the input and the available data
     * @exception AssertionError if artifactId or version is null
     * @exception GroupNotFoundException if no group could be determined from the input and no fallback value is given
     */
    String lookup(String artifactId, String version) {
        // Groovy assert statements run regardless of JVM assertion flags, so these checks always
        // apply.
        assert null != artifactId: "null artifactId"
        assert null != version: "null version"
        // The presence of the key decides, not its value; a mapped artifact never reaches the
        // masks, even if a mask would answer differently.
        if (mapping.containsKey(artifactId))
            return mapping[artifactId]
        // collect is eager, so every mask is called on each lookup that misses the mapping, and
        // find then takes the first non-null result in list order. With masks [{a, v -> null}, {a,
        // v -> 'org.x'}, {a, v -> 'org.y'}], all three run and the result is 'org.x'.
        String masked = (masks
            .collect({ Closure<String> mask -> mask.call(artifactId, version) })
            .find({ null != it })
        )
        if (null != masked)
            return masked
        // Only a non-null default stops the exception from being thrown.
        if (null != defaultGroupId)
            return defaultGroupId
        // The message carries both coordinates, for example 'Unknown artifact: foo:1.0.' for
        // artifactId foo and version 1.0.
        throw new GroupNotFoundException("Unknown artifact: $artifactId:$version.")
    }
}
