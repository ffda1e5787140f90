package com.milevo.mobill.api.model;

/**
 * The developer payload of a store purchase: the payment, the store price and the user. It is
 * sent as Base64 of its Gson JSON, and the request time becomes the purchase log's time.
 */
public class Payload {

    private String paymentSeq;

    private String price;

    private long priceMicros;

    private String currency;

    private UserSession userSession;

    private long requestTime;

    public Payload(String paymentSeq, UserSession userSession) {
        this.paymentSeq = paymentSeq;
        this.userSession = userSession;
        this.requestTime = System.currentTimeMillis();
    }

    public Payload(String paymentSeq, String price, long priceMicros, String currency, UserSession userSession) {
        this(paymentSeq, userSession);
        this.price = price;
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public long getRequestTime() {
        return requestTime;
    }

    @Override
    public String toString() {
        return "Payload{paymentSeq=" + paymentSeq + ", price=" + price + ", priceMicros=" + priceMicros + ", currency="
                + currency + ", userSession=" + userSession + ", requestTime=" + requestTime + "}";
    }
}
