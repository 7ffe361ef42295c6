/*
 * Backs the bulletin detail screen with calls to the bulletin service through the hooks of
 * BulletinDetailFragmentAbstract. Loading and deleting block on the first emitted result, while
 * pinning returns an Observable that the caller subscribes to. Each response passes through check,
 * so a hook yields data or throws a CustomException carrying the server's message. The options are
 * offered only to the bulletin's creator.
 */
package com.quaviro.sled.bulletin;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.BulletinService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * The detail of one bulletin ("bulletinId" or a "model" extra) from the bulletin service; its
 * author may pin, unpin, resend (change) or delete it.
 */
public class BulletinDetailFragment extends BulletinDetailFragmentAbstract {

    @Override
    protected boolean isShowOptionView() {
        // With no model loaded the answer is false; otherwise the logged-in user's id must equal
        // the bulletin's createdBy.
        return model != null && ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(model.getCreatedBy());
    }

    @Override
    protected BulletinModel loadDetailRemote(String bulletinId) throws Exception {
        // blockingFirst holds the calling thread until the first response arrives; a failed
        // response surfaces as the CustomException from check.
        return check(BulletinService.api().getBulletin(bulletinId).blockingFirst());
    }

    @Override
    protected Observable<Map> changeImportantRemote(String bulletinId, boolean important) {
        return BulletinService.api().setImportant(bulletinId, important).map(new Function<DataResult2<Map>, Map>() {
            @Override
            public Map apply(DataResult2<Map> result) throws Exception {
                Map data = check(result);
                // A successful response without data becomes an empty map, because RxJava 2
                // rejects a null returned from map.
                return data == null ? new HashMap() : data;
            }
        });
    }

    /** Sends the bulletin again, changed on the writing screen. */
    @Override
    protected void onResendClick() {
        // Passing the current model lets the writing screen prefill it and, since it carries a
        // bulletinId, update this bulletin instead of creating one.
        ModuleApiManager.getContactApi().startBulletinSendActivity(getActivity(), model.getGroupId(), model);
    }

    @Override
    protected void submitDeleteBulletin(String bulletinId) throws Exception {
        // Only success matters here; the returned data is discarded and a failure throws.
        check(BulletinService.api().deleteBulletin(bulletinId).blockingFirst());
    }

    /**
     * result must be non-null. On failure the server message becomes the exception text; on
     * success the data may still be null.
     */
    static <T> T check(DataResult2<T> result) throws CustomException {
        if (!result.isSuccess())
            throw new CustomException(result.getMessage());
        return result.getData();
    }
}
