/*
 * Stand-in for the EasyInputFilter library's com.ns.greg.library.easy_input_filter.CharacterType:
 * the character classes an EasyInputFilter accepts or filters out.
 */
package com.ns.greg.library.easy_input_filter;

public enum CharacterType {
    /** The characters given to Builder.setCustomFilteredCharacters. */
    CUSTOM,
    /** Letters and digits. */
    ALPHANUMERIC,
    /** Anything but letters and digits. */
    SPECIAL_CHARACTER
}
