package com.tellanix.uim.manager.setting;

import static org.junit.Assert.assertTrue;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    // Job 15: the contact sections' collapse flags are kept in settings.realm. Each flag is
    // written alone as a JSON upsert of row "default", so the row must keep the other flag.
    @Test
    public void collapseFlagsAreStoredTogetherInSettingsRealm() throws Exception {
        Realm.init(RuntimeEnvironment.getApplication());
        AppSettings settings = AppSettings.Companion.getShare();
        settings.setGroupsCollapsed(true);
        settings.setInvitesCollapsed(true);
        assertTrue(settings.isGroupsCollapsed());

        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("settings.realm")
                .modules(new SettingModules())
                .build();
        AppSetting stored = null;
        for (int i = 0; i < 100; i++) {
            stored = Realm.getInstance(config).where(AppSetting.class).findFirst();
            if (stored != null && stored.isGroupsCollapsed() && stored.isInvitesCollapsed()) {
                break;
            }
            Thread.sleep(50);
        }
        assertTrue(stored != null && stored.isGroupsCollapsed() && stored.isInvitesCollapsed());
        assertTrue(stored.getShowAvatars());
    }
}
