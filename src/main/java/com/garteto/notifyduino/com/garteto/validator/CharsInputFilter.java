package com.garteto.notifyduino.com.garteto.validator;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops every typed or pasted character that does not match the given one-character pattern.
 */
class CharsInputFilter implements InputFilter {

    private final String m_sCharPattern;

    CharsInputFilter(String charPattern) {
        m_sCharPattern = charPattern;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (String.valueOf(c).matches(m_sCharPattern))
                kept.append(c);
        }
        // null keeps the source as it is, spans included.
        return kept.length() == end - start ? null : kept;
    }
}
