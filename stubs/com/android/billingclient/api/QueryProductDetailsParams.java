// Stand-in for Google Play Billing's QueryProductDetailsParams: the products (id and type) to look
// up. Product.zza() is the library's obfuscated getter of the product id.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> productList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            params.productList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            return params;
        }
    }

    public static class Product {
        private String productId;
        String productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public String zza() {
            return productId;
        }

        public static class Builder {
            private final Product product = new Product();

            public Builder setProductId(String productId) {
                product.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                product.productType = productType;
                return this;
            }

            /**
             * build() checks nothing here; Play Billing's Product.Builder.build() throws when the
             * product id or type is missing.
             */
            public Product build() {
                return product;
            }
        }
    }
}
