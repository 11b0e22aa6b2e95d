package com.renvivex.widget.loadingframelayout;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
