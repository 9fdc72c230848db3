/*
 * Lets only hexadecimal digits, in either case, into serial fields.
 */
package com.garteto.notifyduino.com.garteto.validator;

public class SerialInputFilter extends CharsInputFilter {

    public SerialInputFilter() {
        super(Validator.SERIAL_CHARS);
    }
}
