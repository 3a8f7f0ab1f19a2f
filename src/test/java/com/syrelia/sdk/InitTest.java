package com.syrelia.sdk;

import static org.junit.Assert.assertEquals;

import com.syrelia.sdk.api.ApiUrls;

import org.junit.Test;

public class InitTest extends SdkTestBase {

    @Test
    public void initFillsUrlsFromTheServer() throws Exception {
        initSdk();
        assertEquals(server.url() + "/page/user_center", ApiUrls.userCenterUrl);
    }
}
