package com.garteto.notifyduino.com.garteto.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    @Test
    public void serialIsHexDigits() {
        assertTrue(Validator.isSerialValid("aa00"));
        assertTrue(Validator.isSerialValid("F1"));
        assertFalse(Validator.isSerialValid(""));
        assertFalse(Validator.isSerialValid("ag00"));
        assertFalse(Validator.isSerialValid("aa 00"));
    }

    @Test
    public void nameNeedsOneCharacterThatIsNotASpace() {
        assertTrue(Validator.isNameValid("Device1"));
        assertTrue(Validator.isNameValid("Гараж 2_a-b"));
        assertFalse(Validator.isNameValid(""));
        assertFalse(Validator.isNameValid("   "));
        assertFalse(Validator.isNameValid("Device;1"));
    }

    @Test
    public void ipIsFourNumbersUpTo255() {
        assertTrue(Validator.isValidIp("0.0.0.0"));
        assertTrue(Validator.isValidIp("255.255.255.255"));
        assertFalse(Validator.isValidIp("256.1.1.1"));
        assertFalse(Validator.isValidIp("1.1.1"));
        assertFalse(Validator.isValidIp("1.1.1.1."));
        assertFalse(Validator.isValidIp("1,1,1,1"));
        assertFalse(Validator.isValidIp(""));
    }

    @Test
    public void maskOneBitsAreContiguous() {
        assertTrue(Validator.isSubnetMaskValid("255.255.255.0"));
        assertTrue(Validator.isSubnetMaskValid("255.255.240.0"));
        assertTrue(Validator.isSubnetMaskValid("255.255.255.255"));
        assertTrue(Validator.isSubnetMaskValid("0.0.0.0"));
        assertFalse(Validator.isSubnetMaskValid("255.0.255.0"));
        assertFalse(Validator.isSubnetMaskValid("255.255.255.1"));
        assertFalse(Validator.isSubnetMaskValid("255.255.256.0"));
    }

    @Test
    public void portIsFrom1To65535() {
        assertTrue(Validator.isPortValid("1"));
        assertTrue(Validator.isPortValid("65535"));
        assertFalse(Validator.isPortValid("0"));
        assertFalse(Validator.isPortValid("65536"));
        assertFalse(Validator.isPortValid("99999999999"));
        assertFalse(Validator.isPortValid(""));
        assertFalse(Validator.isPortValid("-80"));
    }

    @Test
    public void macIsSixHexPairsWithOneSeparator() {
        assertTrue(Validator.isMacValid("DE:AD:be:ef:00:01"));
        assertTrue(Validator.isMacValid("DE-AD-BE-EF-00-01"));
        assertFalse(Validator.isMacValid("DE:AD-BE:EF:00:01"));
        assertFalse(Validator.isMacValid("DE:AD:BE:EF:00"));
        assertFalse(Validator.isMacValid("DE:AD:BE:EF:00:0G"));
        assertFalse(Validator.isMacValid("DEADBEEF0001"));
    }

    @Test
    public void emailNeedsUserAndDomain() {
        assertTrue(Validator.isValidEmailAddress("user@example.com"));
        assertFalse(Validator.isValidEmailAddress("user@"));
        assertFalse(Validator.isValidEmailAddress("user.example.com"));
        assertFalse(Validator.isValidEmailAddress(""));
    }

    @Test
    public void filtersDropWhatTheirCheckNeverAcceptsAndKeepValidValues() {
        assertEquals("aa00", typed(new SerialInputFilter(), "aa-0x0"));
        assertEquals("Device 1", typed(new NameInputFilter(), "Device; 1!"));
        assertEquals("192.168.0.1", typed(new IpInputFilter(), "192.168.0.1a,"));
        assertEquals("8080", typed(new PortInputFilter(), "80:80"));
        assertEquals("255.255.255.0", typed(new IpInputFilter(), "255.255.255.0"));
    }

    private static String typed(InputFilter filter, String text) {
        SpannableStringBuilder field = new SpannableStringBuilder();
        field.setFilters(new InputFilter[]{filter});
        field.append(text);
        return field.toString();
    }
}
