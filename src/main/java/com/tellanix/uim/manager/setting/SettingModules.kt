/*
 * Limits the settings Realm schema to the AppSetting class alone.
 */
package com.tellanix.uim.manager.setting

import io.realm.annotations.RealmModule

@RealmModule(classes = [AppSetting::class])
class SettingModules
