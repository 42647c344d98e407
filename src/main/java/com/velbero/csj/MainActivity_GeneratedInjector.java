/*
 * Declares one method that accepts a MainActivity so a component can inject its members.
 */
package com.velbero.csj;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
