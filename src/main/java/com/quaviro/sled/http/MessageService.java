package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMsgStickModel;
import com.quaviro.sled.rx.DataResultFlatMap;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Message-center calls on the UAM server (UAM_URL): chats stuck to the top of the list and the
 * message history kept on the server.
 */
public class MessageService {
    public static IMessageService Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, IMessageService.class);
    }

    /**
     * Up to count messages of the chat sent before beforeTime (epoch ms, null: the newest), one by one.
     */
    public static Observable<DMessageModel> getHistoryMsgs(int talkWithType, String talkWithId, Long beforeTime, int count) {
        return Instance.getHistoryMsgs(talkWithType, talkWithId, beforeTime, count)
                .flatMap(new DataResultFlatMap<List<DMessageModel>>())
                .flatMap(new Function<DataResult<List<DMessageModel>>, ObservableSource<DMessageModel>>() {
                    @Override
                    public ObservableSource<DMessageModel> apply(DataResult<List<DMessageModel>> result) {
                        List<DMessageModel> list = result.getR();
                        return Observable.fromIterable(list == null ? Collections.<DMessageModel>emptyList() : list);
                    }
                });
    }

    /** Sticks the chat to the top on the server too (in the background). */
    public static void addMsgStick(String talkWithId, int talkWithType) {
        Instance.addMsgStick(talkWithId, talkWithType).subscribeOn(Schedulers.io())
                .subscribe(new EmptyNextAction<DataResult<Object>>(), new EmptyThrowableAction());
    }

    /** Unsticks the chat on the server too (in the background), and forgets the pin the stick sync saved for it. */
    public static void deleteMsgStick(String talkWithId) {
        new Delete().from(DMsgStickModel.class).where(new Property<String>(DMsgStickModel.class, "stickId").eq(talkWithId)).execute();
        Instance.deleteMsgStick(talkWithId).subscribeOn(Schedulers.io())
                .subscribe(new EmptyNextAction<DataResult<Object>>(), new EmptyThrowableAction());
    }

    public interface IMessageService {
        @GET("message/sticks")
        Observable<DataResult<List<DMsgStickModel>>> getMsgSticks();

        @FormUrlEncoded
        @POST("message/sticks")
        Observable<DataResult<Object>> addMsgStick(@Field("talkWithId") String talkWithId, @Field("talkWithType") int talkWithType);

        @DELETE("message/sticks")
        Observable<DataResult<Object>> deleteMsgStick(@Query("talkWithId") String talkWithId);

        @GET("message/history")
        Observable<DataResult<List<DMessageModel>>> getHistoryMsgs(@Query("talkWithType") int talkWithType, @Query("talkWithId") String talkWithId,
                                                                   @Query("beforeTime") Long beforeTime, @Query("count") int count);
    }
}
