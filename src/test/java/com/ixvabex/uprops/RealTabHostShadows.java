package com.ixvabex.uprops;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows fake tab switching; these empty ones take their place so the
 * platform's TabHost code runs (registered in robolectric.properties).
 */
public final class RealTabHostShadows {
    private RealTabHostShadows() {
    }

    @Implements(android.widget.TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class Spec {
    }
}
