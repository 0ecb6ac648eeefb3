/*
 * Builds a TypeToken from an anonymous TypeReference subclass and TypeReference's class.
 */
package reflect;

public class TypeCapture {
   public static TypeToken<?> newTypeToken() {
      return TypeToken.of(new TypeReference() {}, TypeReference.class);
   }
}
