package com.quaviro.sled.http;

import android.graphics.Bitmap;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.httpclient.DataResult2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Face check of the app lock: a photo of the face is compared on the server (UAM_API_URL,
 * v1/face/verify) with the signed-in user's enrolled face.
 */
public class FaceAuthenticationService {
    public static final String VERIFY_PATH = "v1/face/verify";

    /**
     * True when the server recognises the signed-in user in the photo. Blocking; network failures
     * and server errors throw.
     */
    public boolean verifyLoginUser(Bitmap face) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", "face.jpg", RequestBody.create(MediaType.parse("image/jpeg"), bos.toByteArray()))
                .build();
        Request request = new Request.Builder()
                .url(RequestContext.packUrl(ATCompileUtil.UAM_API_URL, VERIFY_PATH))
                .post(body)
                .build();
        Response response = CMOkHttpClientFactory.getGlobalOkHttpClient().newCall(request).execute();
        try {
            String text = response.body() == null ? null : response.body().string();
            if (!response.isSuccessful())
                throw new IOException("face verification failed: HTTP " + response.code());
            DataResult2<Boolean> result = new Gson().fromJson(text, new TypeToken<DataResult2<Boolean>>() {}.getType());
            if (result == null)
                throw new IOException("face verification failed: empty reply");
            if (!result.isSuccess())
                throw new Exception(result.getMessage());
            return Boolean.TRUE.equals(result.getData());
        } finally {
            response.close();
        }
    }
}
