/*
 * Carries one order's fields and keeps them through Java serialization. The fields are public and
 * can also be reached through getters, chained setters and a Builder. The Builder fills the fields
 * known when the order is made. orderId has no Builder method and is set afterwards with
 * setOrderId. notified can be changed only through its public field.
 */
package com.syrelia.sdk.model;

import java.io.Serializable;

/**
 * A Google Play order kept by BillingManager per product id while it is paid, verified and
 * consumed. lock keeps clearOrder from removing it.
 */
public class OrderInfo implements Serializable {

    /**
     * A fixed id keeps stored orders readable across compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    public String extInfo;
    public String orderTime;
    public String uuid;
    public String payChannel;
    public String amount;
    public String orderId;
    public boolean lock;
    public boolean notified;

    public String getExtInfo() {
        return extInfo;
    }

    public String getUuid() {
        return uuid;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean getLock() {
        return lock;
    }

    public boolean isNotified() {
        return notified;
    }

    /**
     * Setters return this so that calls chain, as in info.setLock(true).setOrderId(id).
     */
    public OrderInfo setLock(boolean lock) {
        this.lock = lock;
        return this;
    }

    public OrderInfo setOrderTime(String orderTime) {
        this.orderTime = orderTime;
        return this;
    }

    public OrderInfo setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    @Override
    public String toString() {
        // Lists every field, so a logged order shows its full state.
        return "OrderInfo{extInfo='" + extInfo + "', orderTime='" + orderTime + "', uuid='" + uuid
                + "', payChannel='" + payChannel + "', amount='" + amount + "', orderId='" + orderId
                + "', lock=" + lock + ", notified=" + notified + "}";
    }

    public static class Builder {
        /**
         * The builder always hands out this one instance. A second build() returns the same
         * object, and builder calls made after build() still change it.
         */
        private final OrderInfo info = new OrderInfo();

        public Builder extInfo(String extInfo) {
            info.extInfo = extInfo;
            return this;
        }

        public Builder orderTime(String orderTime) {
            info.orderTime = orderTime;
            return this;
        }

        public Builder uuid(String uuid) {
            info.uuid = uuid;
            return this;
        }

        public Builder payChannel(String payChannel) {
            info.payChannel = payChannel;
            return this;
        }

        public Builder amount(String amount) {
            info.amount = amount;
            return this;
        }

        public Builder lock(boolean lock) {
            info.lock = lock;
            return this;
        }

        public OrderInfo build() {
            return info;
        }
    }
}
