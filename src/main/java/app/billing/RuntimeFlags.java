package app.billing;

public class RuntimeFlags {
   /**
    * Plain static flags, unsynchronized, false until a setter runs.
    */
   public static boolean flagOne;
   public static boolean flagTwo;

   public static boolean isFlagOne() {
      return flagOne;
   }

   public static boolean isFlagTwo() {
      return flagTwo;
   }

   public static void setFlagOne(boolean value) {
      flagOne = value;
   }

   public static void setFlagTwo(boolean value) {
      flagTwo = value;
   }
}
