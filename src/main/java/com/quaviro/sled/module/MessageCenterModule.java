package com.quaviro.sled.module;

import com.quaviro.message.search.MessageSearchAdapter;
import com.quaviro.sled.apns.APNSMessageProcessor;
import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.fragment.ISearchAdapter;
import com.quaviro.sled.fragment.ISearchAdapterFactory;
import com.quaviro.sled.fragment.UnitySearchFragment;
import com.quaviro.sled.http.MessageService;

/**
 * Message module entry point. setup registers the message-center API and adds a search adapter
 * factory for UnitySearchFragment. It also subscribes the one MessageClientHandler held in the
 * field to BGEventBus, which routes message events to it. Config changes reinitialise
 * MessageService, and logout tears down the APNS processor.
 */
public class MessageCenterModule implements IModule {
    protected MessageClientHandler messageClientHandler = new MessageClientHandler();

    @Override
    public void setup() {
        ModuleApiManager.setMsgCenterApi(new MessageCenterApi());

        UnitySearchFragment.addSearchAdapterFactory(new ISearchAdapterFactory() {
            @Override
            protected int getPriority() {
                // The returned priority is what UnitySearchFragment compares between factories.
                return 996;//消息搜索的优先级
            }

            @Override
            public ISearchAdapter createSearchAdapter() {
                return new MessageSearchAdapter();
            }
        });

        // The field instance is registered so its @Subscribe methods start receiving message
        // events from this point.
        BGEventBus.getInstance().registerEventBus(messageClientHandler);
    }

    @Override
    public void onServerConfigChanged() {
        MessageService.init();
    }

    @Override
    public void logout() {
        APNSMessageProcessor.destory();
    }
}
