// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.model): one rule of a privacy list.
package com.quickblox.chat.model;

public class QBPrivacyListItem {
    public enum Type { USER_ID, GROUP_USER_ID }

    private boolean allow;
    private Type type;
    private String valueForType;
    private boolean mutualBlock;

    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getValueForType() {
        return valueForType;
    }

    public void setValueForType(String valueForType) {
        this.valueForType = valueForType;
    }

    public boolean isMutualBlock() {
        return mutualBlock;
    }

    public void setMutualBlock(boolean mutualBlock) {
        this.mutualBlock = mutualBlock;
    }
}
