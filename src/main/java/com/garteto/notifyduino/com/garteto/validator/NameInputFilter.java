/*
 * Lets only letters, decimal digits, spaces, '_' and '-' into names.
 */
package com.garteto.notifyduino.com.garteto.validator;

public class NameInputFilter extends CharsInputFilter {

    public NameInputFilter() {
        super(Validator.NAME_CHARS);
    }
}
