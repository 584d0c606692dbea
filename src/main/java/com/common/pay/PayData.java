/*
 * Holds one pay order as public, changeable fields with no checks. quantity starts at 1 and every
 * other field starts at the Java default (null or 0).
 */
package com.common.pay;

/**
 * One pay order, as a row of the PayInfo table.
 */
public class PayData {
    public String orderNum;
    public String pltOrderNum;
    public String productId;
    public float productPrice;
    public String productDesc;
    public int status;
    public int serverStatus;
    public String createTime;
    public String statusMsg;
    /**
     * Starts at 1, so an order built without setting quantity counts as a single item.
     */
    public int quantity = 1;
    public String orderSign;
    public String receiptId;

    @Override
    public String toString() {
        // Includes every field, orderSign and receiptId among them, so anything that logs this
        // string also logs those values.
        return "PayData{orderNum=" + orderNum + ", pltOrderNum=" + pltOrderNum + ", productId=" + productId
                + ", productPrice=" + productPrice + ", productDesc=" + productDesc + ", status=" + status
                + ", serverStatus=" + serverStatus + ", createTime=" + createTime + ", statusMsg=" + statusMsg
                + ", quantity=" + quantity + ", orderSign=" + orderSign + ", receiptId=" + receiptId + "}";
    }
}
