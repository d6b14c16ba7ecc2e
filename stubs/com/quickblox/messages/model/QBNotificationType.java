// Stand-in for the QuickBlox Android SDK (com.quickblox.messages.model): event types.
package com.quickblox.messages.model;

public enum QBNotificationType { PUSH, EMAIL }
