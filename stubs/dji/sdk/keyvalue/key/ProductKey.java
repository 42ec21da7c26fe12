/* Stand-in for the drone SDK's product keys; the model comes from stubs.properties (aircraft.product, a ProductType name). */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.product.ProductType;
import dji.v5.common.standin.StandInSettings;

public class ProductKey {
    public static final DJIKeyInfo<ProductType> KeyProductType = new DJIKeyInfo<>("Product", "ProductType",
            () -> StandInSettings.getEnum("aircraft.product", ProductType.class, ProductType.UNKNOWN));
}
