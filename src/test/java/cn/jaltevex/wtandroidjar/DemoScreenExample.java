/*
 * Builds MainActivity through its full start-up in Robolectric and prints one line per child of
 * the layout's root view: the view's class, its resource entry name and its text.
 */
package cn.jaltevex.wtandroidjar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the SDK's demo screen in Robolectric, the Android host here, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoScreenExample {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content frame's first child is the layout root; each of its children must have an id
        // and be a TextView or a subclass, or the loop throws.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            System.out.println(view.getClass().getSimpleName() + " " + activity.getResources().getResourceEntryName(view.getId())
                    + ": " + ((TextView) view).getText());
        }
    }
}
