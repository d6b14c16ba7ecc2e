// Stand-in for the QuickBlox Android SDK (com.quickblox.messages.model): the push environment.
package com.quickblox.messages.model;

public enum QBEnvironment { DEVELOPMENT, PRODUCTION }
