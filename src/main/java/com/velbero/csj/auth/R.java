package com.velbero.csj.auth;

public final class R {
  private R() {}
}
