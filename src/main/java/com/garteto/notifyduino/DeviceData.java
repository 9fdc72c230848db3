/*
 * Holds one device's name, serial and registered flag, and is Serializable so it can travel
 * between activities as an intent extra. The no-argument constructor sets defaults that callers
 * then overwrite through the setters. copyObject copies all three fields from another record, and
 * equals compares all three.
 */
package com.garteto.notifyduino;

import java.io.Serializable;

public class DeviceData implements Serializable {
    private  String m_sName;
    private  String m_sSerial;
    /**
     * A boxed Boolean, so equals can call equals on it; isRegistered unboxes it.
     */
    private  Boolean m_bRegistered;

    public DeviceData(){
        m_sName ="";
        m_sSerial = "aa00";
        m_bRegistered = false;
    }
    public  void setName(String a_sName){
        m_sName = a_sName;
    }
    /**
     * Overwrites all three fields in place, so every existing reference to this object sees the
     * new values.
     */
    public  void copyObject(DeviceData other)
    {
        m_sName = other.getName();
        m_sSerial = other.getSerial();
        m_bRegistered = other.isRegistered();
    }
    public  void setSerial(String a_sSerial){
        m_sSerial = a_sSerial;
    }

    public  void setRegistered(boolean a_bRegistered){
        m_bRegistered = a_bRegistered;
    }

    public  String getName(){
        return m_sName;
    }

    public  String getSerial(){
        return m_sSerial;
    }

    public  boolean isRegistered(){
        return m_bRegistered;
    }

    public DeviceData(String a_sName,
                      String a_sIP,
                      int a_iPort,
                      String a_sUserName,
                      String a_sPassword,
                      String a_sSerial,
                      Boolean a_bRegistered)
    {
        m_sName = a_sName;
        m_sSerial = a_sSerial;
        m_bRegistered = a_bRegistered;
    }
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final DeviceData other = (DeviceData) obj;

        // Fields are compared in the order name, serial, flag, and the first mismatch returns
        // false.
        if (!m_sName.equals(other.getName()))
            return false;
        else if (!m_sSerial.equals(other.getSerial()))
            return false;
        else if (!m_bRegistered.equals(other.isRegistered()))
            return false;

        return true;
    }
}
