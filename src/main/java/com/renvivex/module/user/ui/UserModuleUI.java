/*
 * A UserKit subclass whose only constructor is private, so no outside code can create it.
 */
package com.renvivex.module.user.ui;

public class UserModuleUI extends UserKit {

    private UserModuleUI(UISetting uiSetting) {
        super(uiSetting);
    }

}
