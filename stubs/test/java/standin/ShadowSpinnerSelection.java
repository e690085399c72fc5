// Test shadow for android.widget.AbsSpinner: keeps the framework's setSelection, which reports the new
// selection to the OnItemSelectedListener after the next layout, as a device does. Robolectric's own
// shadow calls the listener at once from setSelection. Written for this project.
package standin;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

/**
 * Registered for every test in robolectric.properties in place of Robolectric's AbsSpinner shadow; it
 * implements nothing, so each AbsSpinner method runs the framework's code.
 */
@Implements(AbsSpinner.class)
public class ShadowSpinnerSelection extends ShadowAdapterView<SpinnerAdapter> {
}
