/*
 * Describes one purchase request as a Serializable bean. Builder returns an empty instance and
 * each setter returns this, so calls chain, e.g.
 * MtPayInfo.Builder().setProductId(id).setPrice(100). Any field left unset stays null, and price
 * stays 0. toString prints all seven fields.
 */
package com.mirenix.zyousdk.model;

import java.io.Serializable;

public class MtPayInfo implements Serializable {
    private String serverName;
    private String productId;
    private String productName;
    private String tradeNo;
    private String extra;
    private String notifyUrl;
    /**
     * A plain int with no unit conversion or range check here; getPrice returns whatever the
     * caller set.
     */
    private int price;

    /**
     * A static factory that returns a new object on each call; the object it returns is itself the
     * thing being filled in through the setters.
     */
    public static MtPayInfo Builder(){
        return new MtPayInfo();
    }

    public String getServerName() {
        return serverName;
    }

    public MtPayInfo setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public MtPayInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public MtPayInfo setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public MtPayInfo setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
        return this;
    }

    public String getExtra() {
        return extra;
    }

    public MtPayInfo setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public MtPayInfo setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
        return this;
    }

    public int getPrice() {
        return price;
    }

    public MtPayInfo setPrice(int price) {
        this.price = price;
        return this;
    }

    @Override
    public String toString() {
        return "MtPayInfo{" +
                "serverName='" + serverName + '\'' +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", tradeNo='" + tradeNo + '\'' +
                ", extra='" + extra + '\'' +
                ", notifyUrl='" + notifyUrl + '\'' +
                ", price=" + price +
                '}';
    }
}
