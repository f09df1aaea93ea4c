/*
 * Public fields holding one product's display data, filled in RecieveProducts.
 */
package mironor.ufan.pay4googleplay;

public class SkuItem {
    public String productId;
    public String title;
    public String desc;
    public String price;
    public String formatPrice;
    public String priceCurrencyCode;
    public String skuType;
}
