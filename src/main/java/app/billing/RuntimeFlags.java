/*
 * Holds two process-wide flags about ad requests and privacy options, both false until set; the
 * fields are public, so they change through the setters or directly, without synchronization.
 */
package app.billing;

public class RuntimeFlags {
   public static boolean canRequestAds;
   public static boolean privacyOptionsRequired;

   public static boolean canRequestAds() {
      return canRequestAds;
   }

   public static boolean isPrivacyOptionsRequired() {
      return privacyOptionsRequired;
   }

   public static void setCanRequestAds(boolean value) {
      canRequestAds = value;
   }

   public static void setPrivacyOptionsRequired(boolean value) {
      privacyOptionsRequired = value;
   }
}
