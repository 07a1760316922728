package com.selreno.mavs.mathews;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.selreno.mavs.princegeorge";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "princeGeorge";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 2026100201;
    public static final String VERSION_NAME = "2026.10.02.1-pg";
    public static final String MAVS_PACKAGE_ROOT = "MAVS/PrinceGeorge";
    public static final String MAVS_APP_TITLE = "MAVS Prince George Field";
    public static final String MAVS_PROJECT_NAME_HINT = "Prince George";
    public static final String MAVS_COUNTY_NAME = "Prince George";
    public static final String MAVS_COUNTY_GEOID = "51149";
    public static final String MAVS_MBTILES_FILE_NAME = "prince_george_va_51149_z14_z18_aerials.mbtiles";
    public static final String MAVS_MBTILES_SHA256_NAME = "prince_george_va_51149_z14_z18_aerials.sha256";
    public static final int MAVS_MIN_PARCEL_DATASET_COUNT = 2300;
    public static final int MAVS_MIN_ORIGINAL_PDF_COUNT = 2300;
    public static final String MAVS_FIELD_SOURCE = "native_android_prince_george";
}
