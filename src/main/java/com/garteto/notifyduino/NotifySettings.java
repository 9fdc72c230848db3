/*
 * Holds connection and registration settings: server domain and port, which NotifyDuinoClient
 * turns into request URLs, plus GCM token, app id, language and a registered flag. It has only
 * plain getters and setters with no checks, and fields start as null, 0 or false until set.
 */
package com.garteto.notifyduino;

public class NotifySettings {

    private String m_sServerDomain;
    private int m_iServerPort;
    private String m_sGcmToken;
    private String m_sAppId;
    private String m_sLanguage;
    private boolean m_bRegistered;

    public String getServerDomain()    { return m_sServerDomain; }
    public String getGcmToken()    { return m_sGcmToken; }
    public String getAppId()    { return m_sAppId; }
    public int getServerPort()    { return m_iServerPort; }
    public String getLanguage()    { return m_sLanguage; }
    public boolean appIsRegistered()    { return m_bRegistered; }

    public void setLanguage(String language)    { m_sLanguage = language; }
    public void setAppRegistered(boolean registered)    { m_bRegistered = registered; }
    public void setServerDomain(String domainName) { m_sServerDomain = domainName; }
    public void setServerPort(int port) { m_iServerPort = port; }
    public void setAppId(String appId) { m_sAppId = appId; }
    public void setGcmToken(String gcmToken) { m_sGcmToken = gcmToken; }
}
