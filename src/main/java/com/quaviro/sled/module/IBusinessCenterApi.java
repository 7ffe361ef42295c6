/*
 * Opens the business center as a screen or returns it as a BaseFragment, plus one deprecated
 * check.
 */
package com.quaviro.sled.module;

import android.content.Context;

import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.model.DMessageModel;

public interface IBusinessCenterApi {
    void startBusinessCenter(Context context);

    BaseFragment getBusinessCenterFragment();

    /**
     * 获取是否有at消息和待审批消息
     */
    @Deprecated
    void getHasAtOrApproval(DMessageModel messageModel);

}
