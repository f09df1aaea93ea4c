/*
 * Plain data holders for the in-app purchase flow. A configured ConfigItem becomes a Product with
 * currency data, and a BuyRequest describes a purchase. An OrderEntity merges with a Receipt into
 * an OrderValidateEntity, and failures go into an OrderFailEntity. ValidateRequest and
 * ValidateProductResult carry a batch product check. Each mutableCopy builds a new instance field
 * by field, so strings are shared by reference and primitives are duplicated.
 */
package com.welrevio.core.classs;

/**
 * IAP的事务类
 */
public class IAP {
    /**
     * A configured product entry; Product extends it with currency code and formatted price.
     */
    public static class ConfigItem {
        public String tag;
        public String productId;
        /**
         * 售价
         */
        public double price;
        /**
         * 是否为订阅商品
         */
        public boolean isSubscription;
        public String title;
        public String desc;

        /**
         * Copies all six fields into a fresh instance. A new field must also be added here, in
         * Product's constructor and in Product's override, or copies silently drop it.
         */
        public ConfigItem mutableCopy() {
            ConfigItem obj = new ConfigItem();
            obj.tag = this.tag;
            obj.productId = this.productId;
            obj.price = this.price;
            obj.isSubscription = this.isSubscription;
            obj.title = this.title;
            obj.desc = this.desc;
            return obj;
        }
    }

    /**
     * A ConfigItem plus the two price-display fields; it can be built empty or seeded from a
     * ConfigItem.
     */
    public static class Product extends ConfigItem {
        public Product() {
        }

        /**
         * Copies only the six ConfigItem fields, so currencyCode and formatPrice stay null until
         * assigned.
         */
        public Product(ConfigItem configItem) {
            this.tag = configItem.tag;
            this.productId = configItem.productId;
            this.price = configItem.price;
            this.isSubscription = configItem.isSubscription;
            this.title = configItem.title;
            this.desc = configItem.desc;

        }

        /**
         * 货币代码
         */
        public String currencyCode;
        /**
         * 格式化后的售价
         */
        public String formatPrice;

        /**
         * The covariant return type lets a caller holding a Product get a Product back without a
         * cast; all eight fields are copied.
         */
        @Override
        public Product mutableCopy() {
            Product obj = new Product();
            obj.tag = this.tag;
            obj.productId = this.productId;
            obj.price = this.price;
            obj.isSubscription = this.isSubscription;
            obj.title = this.title;
            obj.desc = this.desc;
            obj.currencyCode = this.currencyCode;
            obj.formatPrice = this.formatPrice;
            return obj;
        }
    }

    /**
     * Bundles a Product with an untyped detail object and two strings; nothing here constrains
     * what detail holds.
     */
    public static class ProductDetail {
        public Product product;
        public Object detail;
        public String sign;
        public String additional;
    }

    /**
     * Identifies the user and role; BuyRequest inherits both fields.
     */
    public static class VerifyRequest {
        public String uid;
        public String roleId;
    }

    public static class BuyRequest extends VerifyRequest {
        /**
         * 渠道
         */
        public String channel;
        /**
         * 支付商品的id
         */
        public String productId;
        /**
         * 透传字段
         */
        public String extras;

        /**
         * Copies the three BuyRequest fields and the two inherited ones, five in total.
         */
        public BuyRequest mutableCopy() {
            BuyRequest obj = new BuyRequest();
            obj.channel = this.channel;
            obj.productId = this.productId;
            obj.extras = this.extras;
            obj.uid = this.uid;
            obj.roleId = this.roleId;
            return obj;
        }

    }

    /**
     * Its three fields are consumed by OrderValidateEntity's constructor, with receipt renamed to
     * token.
     */
    public static class Receipt {
        public String receipt;
        public String channelOrderId;
        public boolean isSandBox;
    }

    /**
     * An order as issued for a purchase; expire_at is a long timestamp and price a double.
     */
    public static class OrderEntity {
        /**
         * 渠道
         */
        public String channel;
        /**
         * 支付商品的id
         */
        public String productId;
        /**
         * 购买的价格
         */
        public double price;
        /**
         * 货币
         */
        public String currencyCode;
        /**
         * 订单id
         */
        public String orderId;
        /**
         * 透传字段
         */
        public String extras;
        /**
         * 订单过期时间戳
         */
        public long expire_at;

        /**
         * Copies all seven order fields into a new instance.
         */
        public OrderEntity mutableCopy() {
            OrderEntity obj = new OrderEntity();
            obj.channel = this.channel;
            obj.productId = this.productId;
            obj.price = this.price;
            obj.currencyCode = this.currencyCode;
            obj.orderId = this.orderId;
            obj.extras = this.extras;
            obj.expire_at = this.expire_at;
            return obj;
        }
    }

    /**
     * An order joined with receipt data, ready for validation.
     */
    public static class OrderValidateEntity extends OrderEntity {
        /**
         * 收据token
         */
        public String token;
        /**
         * 渠道订单id
         */
        public String channelOrderId;
        /**
         * 是否为沙盒环境
         */
        public boolean isSandBox;

        public OrderValidateEntity() {
        }

        /**
         * Takes the seven order fields from orderEntity and the three receipt fields from receipt.
         * For example, a receipt with receipt "r", channelOrderId "c" and isSandBox true yields
         * token "r", channelOrderId "c", isSandBox true. Both arguments are dereferenced, so
         * neither may be null.
         */
        public OrderValidateEntity(OrderEntity orderEntity, Receipt receipt) {
            this.channel = orderEntity.channel;
            this.productId = orderEntity.productId;
            this.price = orderEntity.price;
            this.currencyCode = orderEntity.currencyCode;
            this.orderId = orderEntity.orderId;
            this.extras = orderEntity.extras;
            this.expire_at = orderEntity.expire_at;

            this.token = receipt.receipt;
            this.channelOrderId = receipt.channelOrderId;
            this.isSandBox = receipt.isSandBox;
        }

        /**
         * Copies all ten fields, inherited and own.
         */
        @Override
        public OrderValidateEntity mutableCopy() {
            OrderValidateEntity obj = new OrderValidateEntity();
            obj.channel = this.channel;
            obj.productId = this.productId;
            obj.price = this.price;
            obj.currencyCode = this.currencyCode;
            obj.orderId = this.orderId;
            obj.extras = this.extras;
            obj.expire_at = this.expire_at;
            obj.token = this.token;
            obj.channelOrderId = this.channelOrderId;
            obj.isSandBox = this.isSandBox;
            return obj;
        }
    }

    /**
     * Describes a failed purchase; the error code is held as a String, not a number.
     */
    public static class OrderFailEntity {
        /**
         * 渠道
         */
        public String channel;
        /**
         * 支付商品的id
         */
        public String productId;
        /**
         * 透传字段
         */
        public String extras;
        /**
         * 错误码
         */
        public String code;
        /**
         * 错误信息
         */
        public String errMsg;

        public OrderFailEntity mutableCopy() {
            OrderFailEntity obj = new OrderFailEntity();
            obj.channel = this.channel;
            obj.productId = this.productId;
            obj.extras = this.extras;
            obj.code = this.code;
            obj.errMsg = this.errMsg;
            return obj;
        }
    }

    /**
     * 商品校验
     */
    public static class ValidateRequest {
        public String channel;
        /**
         * Has no copy method, so the array is shared by whoever holds the request.
         */
        public String[] productIds;
    }

    /**
     * 商品校验的结果
     */
    public static class ValidateProductResult {
        /**
         * Products that passed the check, with their full Product data.
         */
        public Product[] effectiveProducts;
        /**
         * Ids that failed the check, kept only as strings.
         */
        public String[] invalidProductIds;
    }
}
