// Stand-in for appcompat-v7's android.support.v7.view.ContextThemeWrapper (appcompat is not a
// dependency), on the test classpath only. Glide's DrawableDecoderCompat names it in a branch it
// leaves when appcompat is missing; Android verifies that branch lazily, but the JVM must load
// this class to verify DrawableDecoderCompat at all, so without it Glide's placeholders fail
// under Robolectric. AppCompatResources stays missing, and Glide falls back as on a device.

package android.support.v7.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * Adds no behaviour. Its single constructor passes the base context and the theme unchanged to the
 * platform ContextThemeWrapper, so any code that creates one gets a plain platform theme wrapper.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, theme);
    }
}
