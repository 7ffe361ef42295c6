/*
 * Lazily builds one Retrofit client for two UAM calls under the class lock; init drops it so the
 * next call rebuilds it on the current URL. getUserByOrgId is asynchronous and reports through
 * callbacks on the main thread. syncInteractionNodes blocks its caller and makes local storage
 * match the server's node list: it saves each server node, then deletes stored nodes the server no
 * longer lists.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.DInteractionNodeModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.Method;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Common data calls on the UAM server (UAM_URL) with callbacks, and syncs of shared configuration.
 */
public class CommonServiceApi {
    /**
     * Null until the first getService call, and again after each init.
     */
    protected static ICommonServiceApi service;

    /**
     * Synchronized with init, so callers that arrive together share one instance and never see one
     * that is half replaced.
     */
    protected static synchronized ICommonServiceApi getService() {
        if (service == null)
            service = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, ICommonServiceApi.class);
        return service;
    }

    /** Re-created after the server config changes. */
    public static synchronized void init() {
        // Only clears the client; it is rebuilt on next use, so the current URL is read then.
        service = null;
    }

    /**
     * One page (pageNum from 1) of the users of an organisation, handed to onSuccess on the main
     * thread; failures go to onError.
     */
    public static void getUserByOrgId(String orgId, int pageNum, int pageSize,
                                      final Method.Action1<Throwable> onError, final Method.Action1<List<DUserModel>> onSuccess) {
        getService().getUserByOrgId(orgId, pageNum, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult<List<DUserModel>>>() {
                    @Override
                    public void accept(DataResult<List<DUserModel>> result) {
                        // A failed envelope becomes an Exception carrying the server message, so
                        // onError sees the same type as for network errors. onSuccess may receive
                        // a null list.
                        if (result.isS()) {
                            if (onSuccess != null)
                                onSuccess.invoke(result.getR());
                        } else if (onError != null) {
                            onError.invoke(new Exception(result.getM()));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        if (onError != null)
                            onError.invoke(e);
                    }
                });
    }

    /**
     * Replaces the stored interaction nodes (the interconnected enterprises' servers) with the
     * server's list. Blocking.
     */
    public static void syncInteractionNodes() throws Exception {
        // blockingFirst runs the request on the calling thread and waits, so this must be called
        // off the main thread; a failed envelope throws before anything is stored.
        DataResult<List<DInteractionNodeModel>> result = getService().getInteractionNodes().blockingFirst();
        if (!result.isS())
            throw new Exception(result.getM());
        List<DInteractionNodeModel> nodes = result.getR();
        // Ids of every node in the reply, used afterwards to decide which stored nodes to keep.
        Set<String> ids = new HashSet<>();
        if (nodes != null) {
            for (DInteractionNodeModel node : nodes) {
                ids.add(node.getNodeId());
                // Each server node is saved before pruning. For example, server [A, B] with stored
                // [A, B, C] saves A and B, then deletes C.
                node.save();
            }
        }
        // Read after the saves, so it includes the nodes just saved, which the id check keeps. If
        // the server list was null, the set stays empty and every stored node is deleted.
        List<DInteractionNodeModel> stored = DInteractionNodeModel.getDefaultQuery().queryList();
        if (stored != null) {
            for (DInteractionNodeModel node : stored) {
                if (!ids.contains(node.getNodeId()))
                    node.delete();
            }
        }
    }

    public interface ICommonServiceApi {
        @GET("contact/org/users")
        Observable<DataResult<List<DUserModel>>> getUserByOrgId(@Query("orgId") String orgId, @Query("page") int page,
                                                                @Query("pageSize") int pageSize);

        @GET("api/interaction/nodes")
        Observable<DataResult<List<DInteractionNodeModel>>> getInteractionNodes();
    }
}
