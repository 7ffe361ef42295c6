/*
 * Registers a ScheduleApi with ModuleApiManager at setup; config changes and logout do nothing.
 */
package module;

import com.quaviro.sled.module.IModule;
import com.quaviro.sled.module.ModuleApiManager;

public class ScheduleModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setScheduleApi(new ScheduleApi());
    }

    @Override
    public void onServerConfigChanged() {
    }

    @Override
    public void logout() {

    }
}
