/*
 * Provides one shared, stateless factory whose a() passes the Set<e> returned by
 * container.b(e.class), together with d.b(), into a new LibraryVersionRegistrar.
 */
package com.google.firebase.e;

import java.util.Set;

final class LibraryVersionComponentFactory implements com.google.firebase.components.g {
  private static final LibraryVersionComponentFactory INSTANCE =
      new LibraryVersionComponentFactory();

  private LibraryVersionComponentFactory() {}

  public static com.google.firebase.components.g getInstance() {
    return INSTANCE;
  }

  @Override
  public Object a(com.google.firebase.components.e container) {
    Set<e> set = container.b(e.class);
    return new LibraryVersionRegistrar(set, d.b());
  }
}
