/*
 * Base callback meant to be subclassed with a concrete type argument. onSuccess(String) reads that
 * type argument through reflection, parses the JSON into it, and calls onSuccess(T) only after the
 * reply's signature field matches Crypto.sign of the other fields. On a mismatch, onFailed gets
 * -11. The hooks do nothing unless overridden.
 */
package com.syrelia.sdk.response;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.syrelia.sdk.utils.Crypto;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

public class ResponseHandler<T> {
    /**
     * Removes the signature entry from the given map before signing the rest, so the caller's map
     * is changed. A missing signature or any exception gives false.
     */
    private boolean verifySignature (Map data) {
        try {
            String sign = (String) data.get("signature");

            data.remove("signature");

            String signature = Crypto.sign(data);

            return sign != null && sign.equals(signature);

        }catch (Exception ex){
            Log.e("IResponse", ex.getMessage());
        }

        return false;
    }

    public void onSuccess(T res) {

    }

    public void onVpnAutoLogin(int code, T res, String msg){};

    public void onFailure(int code, int messageCode, String data, String message) {

        // Only code 6 with messageCode 20200 parses data into T for onVpnAutoLogin, once its
        // signature checks out as in onSuccess. Everything else goes to onFailed.
        if(code == 6 && messageCode == 20200) {
            // Needs a parameterized superclass. An instance created directly as new
            // ResponseHandler() has Object as its superclass, and this cast throws.
            ParameterizedType superClass = (ParameterizedType) getClass().getGenericSuperclass();

            Class<T> tClass = (Class<T>) superClass.getActualTypeArguments()[0];

            if (verifySignature((Map) JSON.parse(data))) {
                onVpnAutoLogin(messageCode, JSON.parseObject(data, tClass), message);
            } else {
                onFailed(-11, "signature error");
            }
        }else {
            onFailed(messageCode, message);
        }
    }

    public void onFailed(int messageCode, String message) {
    }

    public void onSuccess(String data) {

        ParameterizedType superClass = (ParameterizedType) getClass().getGenericSuperclass();

        Class<T> tClass = (Class<T>) superClass.getActualTypeArguments()[0];

        T res = JSON.parseObject(data, tClass);

        // The body is parsed twice: once into T for the callback and once into a Map for the
        // signature check.
        Map map = (Map) JSON.parse(data);

        if(verifySignature(map)){
            onSuccess(res);
        }else{
            onFailed(-11, "signature error");
            Log.e("IResponse onFaild", "signature error");
        }
    }


}
