/* Stand-in for the drone SDK's aircraft model enum; each constant carries a numeric code read through value(). */
package dji.sdk.keyvalue.value.product;

public enum ProductType {
    UNKNOWN(0),
    UNRECOGNIZED(1),
    M30_SERIES(2),
    M300_RTK(3),
    M350_RTK(4),
    DJI_MAVIC_3_ENTERPRISE_SERIES(5),
    DJI_MATRICE_4_SERIES(6),
    DJI_MATRICE_4D_SERIES(7),
    DJI_MATRICE_400(8),
    NOT_SUPPORTED_0(100);

    private final int value;

    ProductType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
