package reflect;

import w5.d_2;

public class TypeCapture {
   public static d_2<?> newTypeToken() {
      // Each call creates a new anonymous TypeReference subclass instance.
      return d_2.j(new TypeReference() {}, TypeReference.class);
   }
}
