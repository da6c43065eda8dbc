package so.kernel.core;

/**
 * Constants to indentify biometricie features
 */
public class UserBiometricsInfoConstants {

  /**
   * Photo identifier
   */
  public static final int PHOTO = 0;

  /**
   * Signature identifier
   */
  public static final int SIGNATURE = PHOTO + 1;

  /**
   * Voice identifier
   */
  public static final int VOICE = SIGNATURE + 1;

  /**
   * Eye iris identifier
   */
  public static final int EYEIRIS = VOICE + 1;

  /**
   * First valid identifier
   */
  public static final int MIN_VALUE = PHOTO;

  /**
   * Last valid identifier
   */
  public static final int MAX_VALUE = EYEIRIS;
}
