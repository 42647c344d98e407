package com.velbero.csj.data;

public final class R {
  private R() {}
}
