/*
 * Lets only decimal digits into port fields; isPortValid checks range.
 */
package com.garteto.notifyduino.com.garteto.validator;

public class PortInputFilter extends CharsInputFilter {

    public PortInputFilter() {
        super("[0-9]");
    }
}
