// Stand-in for the QuickBlox Android SDK (com.quickblox.messages.model): push channels.
package com.quickblox.messages.model;

public enum QBNotificationChannel { GCM, APNS, EMAIL }
