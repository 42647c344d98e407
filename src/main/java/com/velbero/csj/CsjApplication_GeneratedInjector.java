/*
 * Declares one method that takes the CsjApplication instance so a component can inject its
 * members.
 */
package com.velbero.csj;

public interface CsjApplication_GeneratedInjector {
  void injectCsjApplication(CsjApplication unsafeApplication);
}
