package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Account calls on the UAM server (UAM_URL) that need no sign-in.
 */
public class AuthService {
    public static IAuthService Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, IAuthService.class);
    }

    public interface IAuthService {
        /** Mails a password reset to the account's address. */
        @FormUrlEncoded
        @POST("auth/resetPwdByEmail")
        Observable<DataResult<Object>> resetPwdByEmail(@Field("loginId") String loginId, @Field("email") String email);
    }
}
