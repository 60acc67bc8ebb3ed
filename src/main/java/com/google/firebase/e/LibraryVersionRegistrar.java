/*
 * Builds a space-separated string of slash-joined pairs from a set of e entries, using each
 * entry's a() and b(). a() appends the pairs from extraInfo.a() after a space, but only when that
 * set is non-empty.
 */
package com.google.firebase.e;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionRegistrar implements g {
  private final String versionString;
  private final d extraInfo;

  LibraryVersionRegistrar(Set<e> versions, d extraInfo) {
    this.versionString = buildVersionString(versions);
    this.extraInfo = extraInfo;
  }

  @Override
  public String a() {
    if (extraInfo.a().isEmpty()) {
      return versionString;
    }
    return versionString + " " + buildVersionString(extraInfo.a());
  }

  /**
   * For example, two entries whose a()/b() give "x"/"1" and "y"/"2" produce "x/1 y/2". No space
   * follows the last entry, the order follows set iteration, and an empty set yields an empty
   * string.
   */
  private static String buildVersionString(Set<e> versions) {
    StringBuilder versionString = new StringBuilder();
    Iterator<e> it = versions.iterator();
    while (it.hasNext()) {
      e libraryVersion = it.next();
      versionString.append(libraryVersion.a());
      versionString.append('/');
      versionString.append(libraryVersion.b());
      if (it.hasNext()) {
        versionString.append(' ');
      }
    }
    return versionString.toString();
  }

  public static com.google.firebase.components.b<g> component() {
    return com.google.firebase.components.b
        .a(g.class)
        .a(n.b(e.class))
        .a(LibraryVersionComponentFactory.getInstance())
        .b();
  }
}
