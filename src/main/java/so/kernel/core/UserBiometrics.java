package so.kernel.core;

import java.io.Serializable;

import so.fingerprint.FingerprintRecord;

/**
 * Serializable holder of biometric data; at present it holds only the fingerprint.
 */
public class UserBiometrics implements Serializable {

  private static final long serialVersionUID = -5036164368044442101L;

  /**
   * The fingerprint record.
   */
  private FingerprintRecord fingerprint;

  /**
   * Creates a new instance of UserBiometrics
   */
  public UserBiometrics() {
  }

  /**
   * this method set figerprint data
   *
   * @param fingerprint:
   *          the FingerprintRecord to register
   */
  public void setFigerprintRecord(final FingerprintRecord fingerprint) {
    this.fingerprint = fingerprint;
  }

  /**
   * this method return figerprint data
   *
   * @return the fingerprint record
   */
  public FingerprintRecord getFingerprintRecord() {
    return fingerprint;
  }

  /**
   * Check if all biometic info are empty
   *
   * @return true only if all properties are empty
   */
  public boolean isEmpty() {
    // Only the fingerprint is checked, so a null fingerprint means empty.
    return fingerprint == null;
  }
}
