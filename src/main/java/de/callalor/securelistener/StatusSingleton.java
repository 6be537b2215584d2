/*
 * Keeps one process-wide record of the listener's status: endpoint and proxy strings, callback and
 * client-certificate flags, start and last-message times, the last sender's IP and a message
 * counter. Callers reach it through getInstance and update it with setters. setStartTime zeroes
 * the counter and each setLastMessageReceivedTime adds one, so the start should be recorded before
 * messages. reset restores every field to null, false or zero while keeping the same instance.
 */
package de.callalor.securelistener;

/**
 * Shared runtime status of the listener, cleared by reset when services shut down.
 */
public class StatusSingleton
{
    /**
     * Null until the first getInstance call; reset clears the fields but keeps this reference.
     */
    private static StatusSingleton _instance;

    /**
     * The three endpoint strings start as null, and reset sets them back to null.
     */
    private String _https;
    private String _http;
    private String _proxy;

    private boolean _callbackHttps;
    private boolean _callbackHttp;
    private boolean _httpsClientCertCheck;
    private boolean _httpsClientCertAuth;
    private long _startTime;
    private long _lastMessageReceivedTime;
    /**
     * Changed only by setLastMessageReceivedTime, setStartTime and reset; for example,
     * setStartTime followed by three messages gives 3.
     */
    private long _messageCount;

    private String _lastMessageIP;

    public String getLastMessageIP()
    {
        return _lastMessageIP;
    }

    public void setLastMessageIP(String lastMessageIP)
    {
        this._lastMessageIP = lastMessageIP;
    }

    /**
     * Created on the first call and shared from then on.
     */
    public static StatusSingleton getInstance()
    {
        if (_instance == null)
        {
            _instance = new StatusSingleton();
        }
        return _instance;
    }

    /**
     * Also zeroes the message counter and start time, so status read after this looks like a
     * freshly created instance.
     */
    public void reset()
    {
        _https = null;
        _http = null;
        _proxy = null;
        _callbackHttp = false;
        _callbackHttps = false;
        _httpsClientCertCheck = false;
        _httpsClientCertAuth = false;
        _lastMessageIP = null;
        _messageCount = 0;
        _startTime = 0;
        _lastMessageReceivedTime = 0;
    }

    public boolean getCallbackHttps()
    {
        return _callbackHttps;
    }

    public void setCallbackHttps(boolean callbackHttps)
    {
        this._callbackHttps = callbackHttps;
    }

    public String getHttp()
    {
        return _http;
    }

    public void setHttp(String http)
    {
        this._http = http;
    }

    public String getHttps()
    {
        return _https;
    }

    public void setHttps(String https)
    {
        this._https = https;
    }

    public boolean isHttpsClientCertCheck()
    {
        return _httpsClientCertCheck;
    }

    public void setHttpsClientCertCheck(boolean httpsClientCertCheck)
    {
        this._httpsClientCertCheck = httpsClientCertCheck;
    }

    public boolean isHttpsClientCertAuth()
    {
        return _httpsClientCertAuth;
    }

    public void setHttpsClientCertAuth(boolean httpsClientCertAuth)
    {
        this._httpsClientCertAuth = httpsClientCertAuth;
    }

    public long getLastMessageReceivedTime()
    {
        return _lastMessageReceivedTime;
    }

    /**
     * Each call counts one received message, so call it once per message.
     */
    public void setLastMessageReceivedTime(long lastMessageReceivedTime)
    {
        this._lastMessageReceivedTime = lastMessageReceivedTime;
        // Counts on every call, even when the timestamp repeats an earlier one, so recording the
        // same message twice adds 2.
        this._messageCount++;
    }

    public long getMessageCount()
    {
        return _messageCount;
    }

    public String getProxy()
    {
        return _proxy;
    }

    public void setProxy(String proxy)
    {
        this._proxy = proxy;
    }

    public long getStartTime()
    {
        return _startTime;
    }

    /**
     * Also zeroes the message count, so getMessageCount covers only the time since the last start.
     */
    public void setStartTime(long startTime)
    {
        this._startTime = startTime;
        // Messages recorded before this call drop out of the count.
        this._messageCount = 0;
    }

    public boolean getCallbackHttp()
    {
        return _callbackHttp;
    }

    public void setCallbackHttp(boolean callbackHttp)
    {
        this._callbackHttp = callbackHttp;
    }
}
