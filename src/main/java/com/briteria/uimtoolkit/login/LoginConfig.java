package com.briteria.uimtoolkit.login;

/**
 * What AuthService.verifyLogin checks: the server host and its parameters path, the locale and
 * topic sent with them, and the account (login, password) with the device id and pass-code pin
 * that sign each request.
 */
public class LoginConfig {
    private final String host;
    private final String configPath;
    private final String locale;
    private final String topic;
    private String deviceId;
    private String pin;
    private String login;
    private String password;

    public LoginConfig(String host, String configPath, String locale, String topic) {
        this.host = host;
        this.configPath = configPath;
        this.locale = locale;
        this.topic = topic;
    }

    public String getHost() {
        return host;
    }

    public String getConfigPath() {
        return configPath;
    }

    public String getLocale() {
        return locale;
    }

    public String getTopic() {
        return topic;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPin() {
        return pin;
    }

    public void setScreenLockerPassword(String pin) {
        this.pin = pin;
    }

    public String getLogin() {
        return login;
    }

    public void setAccount(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
