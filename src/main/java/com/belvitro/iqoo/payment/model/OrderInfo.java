/*
 * Holds one card-cashier order: launch values that PaymentHelper fills in and card fields that
 * CardCashierActivity sets before paying. Accessors are plain and do no checks, so any text field
 * stays null until it is set. The price is a double in yuan, unlike the long in fen of the pay
 * screens' OrderInfo. toString is the form used when the activity logs a parameter error.
 */
package com.belvitro.iqoo.payment.model;

/**
 * One order of the card cashier, filled from the launching intent by PaymentHelper. The price is
 * in yuan; card fields are text.
 */
public class OrderInfo {

    /**
     * The launching intent's logging switch, as PaymentHelper takes it from the intent.
     */
    public static boolean logOnOff = false;

    private String packageN;
    private String transNo;
    private String signature;
    /**
     * useMode and productDes have setters but no getters, so in this class they are only read by
     * toString.
     */
    private String useMode;
    private String productName;
    private String productDes;
    private String userId;
    /** Order amount in yuan. */
    private double price;
    /**
     * Card_amount is text such as "6.00", kept apart from the numeric price that it is formatted
     * from.
     */
    private String card_amount;
    private String card_num;
    private String card_pwd;
    private String card_type;

    public String getPackageN() {
        return packageN;
    }

    public void setPackageN(String packageN) {
        this.packageN = packageN;
    }

    public String getTransNo() {
        return transNo;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setUseMode(String useMode) {
        this.useMode = useMode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDes(String productDes) {
        this.productDes = productDes;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCard_amount() {
        return card_amount;
    }

    public void setCard_amount(String card_amount) {
        this.card_amount = card_amount;
    }

    public String getCard_num() {
        return card_num;
    }

    public void setCard_num(String card_num) {
        this.card_num = card_num;
    }

    public String getCard_pwd() {
        return card_pwd;
    }

    public void setCard_pwd(String card_pwd) {
        this.card_pwd = card_pwd;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    /**
     * The card password is never written out.
     */
    @Override
    public String toString() {
        // The password shows only as set or not: null prints as "null", and any other value, even
        // empty, prints as "***".
        return "OrderInfo[packageN=" + packageN
                + ",transNo=" + transNo
                + ",signature=" + signature
                + ",useMode=" + useMode
                + ",productName=" + productName
                + ",productDes=" + productDes
                + ",userId=" + userId
                + ",price=" + price
                + ",card_amount=" + card_amount
                + ",card_num=" + card_num
                + ",card_pwd=" + (card_pwd == null ? null : "***")
                + ",card_type=" + card_type + "]";
    }
}
