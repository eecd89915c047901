package com.lanleza.miscutils;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanleza.miscutils";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normalNoSipPermissions";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String MAPSFORGE_MAP_INDEX_URL = "http://localhost:8089/driver/mapsforge_maps_DONT_DELETE.json";
  public static final String GRAPH_HOPPER_MAP_INDEX_URL = "http://localhost:8089/driver/graphhopper_maps_DONT_DELETE.json";
}
