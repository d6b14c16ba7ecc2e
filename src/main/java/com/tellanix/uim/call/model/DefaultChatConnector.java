/*
 * Concrete connector that inherits ChatConnector's connect behavior unchanged;
 * ChatConnector.connect() creates one for each call.
 */
package com.tellanix.uim.call.model;

public class DefaultChatConnector extends ChatConnector {
}
