/*
 * Empty marker interface that declares no methods.
 */
package com.tellanix.uim.chat.callback;

public interface ChatCallback {
}
