/*
 * Stand-in for play-services-basement's exception (Google Play services needs an update); thrown
 * by the advertising-id client stand-in's signature only.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
