// Stand-in for the QuickBlox Android SDK (com.quickblox.messages.model): a device's push subscription.
package com.quickblox.messages.model;

public class QBSubscription {
    private Integer id;
    private final QBNotificationChannel notificationChannel;
    private QBEnvironment environment;
    private String registrationID;
    private final QBDevice device = new QBDevice();

    public QBSubscription(QBNotificationChannel notificationChannel) {
        this.notificationChannel = notificationChannel;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public QBNotificationChannel getNotificationChannel() {
        return notificationChannel;
    }

    public void setEnvironment(QBEnvironment environment) {
        this.environment = environment;
    }

    public void setDeviceUdid(String udid) {
        device.setId(udid);
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public QBDevice getDevice() {
        return device;
    }
}
