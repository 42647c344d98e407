package com.velbero.csj.capture;

public final class R {
  private R() {}
}
