/*
 * Drives the SelmaNativeInput plugin entirely through AppHost, the way the page does. Before each
 * test the page subscribes to change and submit, then shows the bar. Because those two addListener
 * calls come first, their callback ids are 1 and 2, and that is how the submit event is
 * recognised. The bar is taken to be the last child of the activity's content frame, with the
 * EditText as its first child and the send button as its second.
 */
package one.selma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page drives the native input bar through the bridge and listens for its events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkerController.class, AppHost.ShadowPageWebView.class})
public class SelmaNativeInputPluginTest {

    private AppHost host;
    private FrameLayout content;

    @Before
    public void showBar() {
        host = new AppHost();
        content = host.activity.findViewById(android.R.id.content);
        host.call("SelmaNativeInput", "addListener", "{\"eventName\":\"change\"}");
        host.call("SelmaNativeInput", "addListener", "{\"eventName\":\"submit\"}");
        host.call("SelmaNativeInput", "show", "{\"text\":\"draft\",\"placeholder\":\"Message\",\"bottomMarginDp\":20}");
    }

    private LinearLayout bar() {
        // Assumes the bar was added last; any view added after it would be taken for the bar.
        return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private EditText edit() {
        return (EditText) bar().getChildAt(0);
    }

    @Test
    public void showPutsBarAtBottomOnceWithTextAndPlaceholder() {
        int children = content.getChildCount();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) bar().getLayoutParams()).gravity);
        assertEquals("draft", edit().getText().toString());
        assertEquals("Message", edit().getHint().toString());
        // A second show while the bar is visible adds no view and keeps the typed text, ignoring
        // the new text option.
        host.call("SelmaNativeInput", "show", "{\"text\":\"other\"}");
        assertEquals(children, content.getChildCount());
        assertEquals("draft", edit().getText().toString());
    }

    @Test
    public void typingSendsChangeAndSetTextDoesNot() {
        // Typing is simulated by setText on the EditText outside the bridge, so its change event
        // is read between mark() and received().
        int from = host.mark();
        edit().setText("hello");
        assertTrue(host.received(from).contains("\"value\":\"hello\""));
        String set = host.call("SelmaNativeInput", "setText", "{\"value\":\"from page\"}");
        assertEquals("from page", edit().getText().toString());
        // Text set by the page must not come back as a change event, so the scripts answering
        // setText don't contain the value.
        assertFalse(set, set.contains("from page"));
    }

    @Test
    public void sendButtonSubmitsAndGetTextAndFocusAnswer() {
        int from = host.mark();
        bar().getChildAt(1).performClick();
        String submit = host.received(from);
        // Callback id 2 belongs to the submit listener added second in showBar, and the event
        // carries the current text.
        assertTrue(submit, submit.contains("\"callbackId\":\"2\"") && submit.contains("\"value\":\"draft\""));
        assertTrue(host.call("SelmaNativeInput", "getText", "{}").contains("\"value\":\"draft\""));
        host.call("SelmaNativeInput", "focus", "{}");
        assertTrue(edit().isFocused());
    }

    @Test
    public void hideRemovesBarAndTextIsEmpty() {
        View bar = bar();
        host.call("SelmaNativeInput", "hide", "{}");
        // hide detaches the bar from its parent, and getText afterwards answers with an empty
        // value.
        assertEquals(null, bar.getParent());
        assertTrue(host.call("SelmaNativeInput", "getText", "{}").contains("\"value\":\"\""));
    }
}
