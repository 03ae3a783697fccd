package fr.beldelin.wear.watch.common;

/**
 * The watch face's store key, in three parts. The key is the maker's and is not in this source.
 */
public class WatchFaceConfig {

  public static final String base64EncodedPublicKey1 = "";
  public static final String base64EncodedPublicKey2 = "";
  public static final String base64EncodedPublicKey3 = "";
}
