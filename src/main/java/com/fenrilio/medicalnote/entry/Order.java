/*
 * Mutable holder for one order: trade number, title, detail, fee, times, signature content, an
 * extra parameter, user id, goods type and id, and pay type. Each setter stores its argument
 * unchanged and each getter returns the stored value, with no checks or conversion.
 */
package com.fenrilio.medicalnote.entry;

public class Order {
    private String detail;
    private String trade_no;
    private String title;
    /**
     * Stored as an int, so the fee can only be a whole number of whatever unit the caller uses.
     */
    private int totalfee;
    /**
     * Both time fields are ints, so no value above Integer.MAX_VALUE fits; a millisecond epoch
     * time would overflow before reaching here.
     */
    private int timestamp;
    private int timeexpire;
    /**
     * Kept as an opaque string; nothing in this class builds or verifies it.
     */
    private String signcontent;
    private String param;
    private String userid;
    private int id;
    private String goodstype;
    private String goodsid;
    /**
     * Numeric payment kind; no values for it are defined in this class.
     */
    private int paytype;

    public void setGoodstype(String goodstype) {
        this.goodstype = goodstype;
    }

    public void setGoodsid(String goodsid) {
        this.goodsid = goodsid;
    }

    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }

    public void setTrade_no(String trade_no) {
        this.trade_no = trade_no;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTotalfee(int totalfee) {
        this.totalfee = totalfee;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimeexpire(int timeexpire) {
        this.timeexpire = timeexpire;
    }

    public void setSigncontent(String signcontent) {
        this.signcontent = signcontent;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGoodstype() {
        return goodstype;
    }

    public String getGoodsid() {
        return goodsid;
    }

    public int getPaytype() {
        return paytype;
    }

    public String getTrade_no() {
        return trade_no;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public int getTotalfee() {
        return totalfee;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getTimeexpire() {
        return timeexpire;
    }

    public String getSigncontent() {
        return signcontent;
    }

    public String getParam() {
        return param;
    }

    public String getUserid() {
        return userid;
    }

    public int getId() {
        return id;
    }
}
