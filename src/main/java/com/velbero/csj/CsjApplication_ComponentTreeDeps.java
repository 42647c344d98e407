/*
 * Empty marker class with no members, holding no state or behaviour.
 */
package com.velbero.csj;

public final class CsjApplication_ComponentTreeDeps {
}
