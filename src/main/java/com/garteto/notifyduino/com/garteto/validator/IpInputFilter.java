/*
 * Lets only decimal digits and dots into IP address fields.
 */
package com.garteto.notifyduino.com.garteto.validator;

public class IpInputFilter extends CharsInputFilter {

    public IpInputFilter() {
        super("[0-9.]");
    }
}
