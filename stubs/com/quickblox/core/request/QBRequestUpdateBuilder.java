// Stand-in for the QuickBlox Android SDK (com.quickblox.core.request): base of update requests.
package com.quickblox.core.request;

public class QBRequestUpdateBuilder {
}
