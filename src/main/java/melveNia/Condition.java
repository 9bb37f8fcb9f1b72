/*
 * Mutable holder pairing an amplicon position with a boolean flag, exposing plain getters and
 * setters without checks.
 */
package melveNia;

public class Condition {
  AmpliconPosition ampliconPosition;
  boolean isTrue;

  public AmpliconPosition getAmpliconPosition() {
    return ampliconPosition;
  }

  public void setAmpliconPosition(AmpliconPosition ampliconPosition) {
    this.ampliconPosition = ampliconPosition;
  }

  public boolean isTrue() {
    return isTrue;
  }

  public void setTrue(boolean isTrue) {
    this.isTrue = isTrue;
  }
}
