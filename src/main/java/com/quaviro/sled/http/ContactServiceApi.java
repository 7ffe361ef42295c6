package com.quaviro.sled.http;

import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.Method;

import java.util.List;

/**
 * Blocking helpers over ContactService, for callers already off the main thread.
 */
public class ContactServiceApi {

    /**
     * Searches users on the server and hands the result to onSuccess, or the failure message to
     * onError.
     */
    public static void syncSearchUsersOnline(String keyword, int page, int pageSize, int searchScope,
                                             Method.Action1<List<DUserModel>> onSuccess, Method.Action1<String> onError) {
        try {
            DataResult<List<DUserModel>> result = ContactService.Instance.searchUsers(keyword, page, pageSize, searchScope).blockingFirst();
            if (result != null && result.isS()) {
                if (onSuccess != null)
                    onSuccess.invoke(result.getR());
            } else if (onError != null) {
                onError.invoke(result == null ? null : result.getM());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (onError != null)
                onError.invoke(e.getMessage());
        }
    }
}
