package com.lanrivik.android;

// View ids of the stacked modal layouts (stacked_modal, stacked_modal_fullscreen).
public final class ViewIds {
  public static final int stackedBackground = R.id.stackedBackground;

  public static final int closeButton = R.id.closeButton;
}
