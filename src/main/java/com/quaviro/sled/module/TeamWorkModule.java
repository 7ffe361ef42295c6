package com.quaviro.sled.module;

/**
 * Registers TeamWorkApi (one's work and process forms) behind ModuleApiManager.getTeamWorkApi().
 */
public class TeamWorkModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setTeamWorkApi(new TeamWorkApi());
    }

    @Override
    public void onServerConfigChanged() {

    }

    @Override
    public void logout() {

    }
}
