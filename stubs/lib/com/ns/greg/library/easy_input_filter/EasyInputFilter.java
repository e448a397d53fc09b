/*
 * Stand-in for the EasyInputFilter library's com.ns.greg.library.easy_input_filter.EasyInputFilter
 * (not served by any registry): an InputFilter that keeps only characters of the acceptor type (any
 * character when none is set), drops those of the filter type, and caps the text at a maximum length.
 */
package com.ns.greg.library.easy_input_filter;

import android.text.InputFilter;
import android.text.Spanned;

public class EasyInputFilter implements InputFilter {
    private final int maxLength;
    private final CharacterType acceptorType;
    private final CharacterType filterType;
    private final String customFilteredCharacters;

    private EasyInputFilter(Builder builder) {
        maxLength = builder.maxLength;
        acceptorType = builder.acceptorType;
        filterType = builder.filterType;
        customFilteredCharacters = builder.customFilteredCharacters;
    }

    private boolean isType(CharacterType type, char c) {
        switch (type) {
            case CUSTOM:
                return customFilteredCharacters.indexOf(c) >= 0;
            case ALPHANUMERIC:
                return Character.isLetterOrDigit(c);
            default:
                return !Character.isLetterOrDigit(c);
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if ((acceptorType == null || isType(acceptorType, c)) && (filterType == null || !isType(filterType, c))) {
                kept.append(c);
            }
        }
        int room = maxLength - (dest.length() - (dend - dstart));
        if (room < kept.length()) kept.setLength(Math.max(0, room));
        return kept.length() == end - start ? null : kept;
    }

    public static class Builder {
        private int maxLength = Integer.MAX_VALUE;
        private CharacterType acceptorType;
        private CharacterType filterType;
        private String customFilteredCharacters = "";

        public Builder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder setAcceptorType(CharacterType acceptorType) {
            this.acceptorType = acceptorType;
            return this;
        }

        public Builder setFilterType(CharacterType filterType) {
            this.filterType = filterType;
            return this;
        }

        public Builder setCustomFilteredCharacters(String characters) {
            this.customFilteredCharacters = characters;
            return this;
        }

        public EasyInputFilter build() {
            return new EasyInputFilter(this);
        }
    }
}
