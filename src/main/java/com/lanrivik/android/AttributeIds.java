package com.lanrivik.android;

// Styleable attribute sets read by the custom views (res/values/attrs.xml).
public final class AttributeIds {
  /** ui.Button: index 0 is the icon name. */
  public static final int[] Icon = R.styleable.Icon;

  /** util.PillStack: index 0 is the comma-separated labels, index 1 the text size. */
  public static final int[] pillStack = R.styleable.pillStack;
}
