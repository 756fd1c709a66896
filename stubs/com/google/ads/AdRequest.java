package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's ad request, which no registry serves: it carries nothing.
 */
public class AdRequest {
}
