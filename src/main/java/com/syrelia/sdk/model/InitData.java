/*
 * Serializable, and so is its nested Notice, because LocalStore writes the whole object graph with
 * Java serialization.
 */
package com.syrelia.sdk.model;

import java.io.Serializable;

/**
 * The data of the init reply. Kept in LocalStore under "init".
 */
public class InitData implements Serializable {

    /**
     * A fixed id lets copies saved earlier still be read after compatible field changes. Changing
     * the id makes them unreadable, and getObject then returns null.
     */
    private static final long serialVersionUID = 1L;

    public String facebook_page;
    public String customer;
    public String user_center;
    public Notice notice;
    public String cs_ctrl;
    public int facebook_auth;
    public int google_auth;
    public String verify_mode;
    public String verify_version;
    public String min_level;

    public static class Notice implements Serializable {
        private static final long serialVersionUID = 1L;

        public String content;
        public String href;
        public String force;
    }
}
