package com.brileza.core.license;

/** SKELETON: being filled in. */
public final class LicenseManager {
    public interface LicenseInfo {
        String holder();
        boolean coversProduct(String productId);
        int version(LicenseProduct product);
    }
    public LicenseInfo current() { return null; }
    public void activate(String key) throws Exception { throw new Exception("skeleton"); }
}
