package com.syrelia.sdk.utils;

import com.syrelia.sdk.model.AccountResponse;

import java.util.HashMap;
import java.util.Map;

public class AccountMapper {

    /**
     * A mutable map of the account's fields, signature included. Fields the server left out
     * (null) are left out here too, as they are from the JSON the map becomes.
     */
    public static Map<String, Object> toMap(AccountResponse account) {
        Map<String, Object> map = new HashMap<String, Object>();
        putIfSet(map, "uuid", account.uuid);
        putIfSet(map, "username", account.username);
        putIfSet(map, "account", account.account);
        putIfSet(map, "email", account.email);
        putIfSet(map, "signature", account.signature);
        return map;
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
