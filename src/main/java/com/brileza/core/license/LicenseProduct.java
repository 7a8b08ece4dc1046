package com.brileza.core.license;

/**
 * A product a licence key can name, with the id used inside keys and the name shown to people.
 */
public record LicenseProduct(String productId, String productName) {

    /** This program. */
    public static final LicenseProduct PRODUCT = new LicenseProduct("brileza", "BrileZa");
}
