/*
 * Robolectric tests of the bridge between a core-side text session and Android's input method
 * framework. The test plays the core by calling a.ime.start, update and stop with a session id,
 * and plays the keyboard through the InputConnection from the activity's ImeView. setUp builds
 * MainActivity and takes the content view's first child as that ImeView. assertState checks the
 * editable's text, selection and composing span in one call, with -1 meaning no composing span. A
 * connection is tied to its session: after stop, after an update that replaces the text, or after
 * a new start, an older connection's commitText returns false and changes nothing.
 */
package hu.belvator.rustproba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.inputmethod.EditorInfoCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The IME bridge: the core drives MainActivity's GmTextInput, the keyboard its ImeView's connection. */
@RunWith(RobolectricTestRunner.class)
public class ImeBridgeTest {
    private MainActivity a;
    private GmTextInput.ImeView v;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        v = (GmTextInput.ImeView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A throwaway EditorInfo is used. With no active session the view returns null instead of a
     * connection.
     */
    private InputConnection connect() {
        return v.onCreateInputConnection(new EditorInfo());
    }

    /**
     * Offsets are UTF-16 char indices, so a surrogate pair counts as two.
     */
    private void assertState(String text, int s, int e, int cs, int ce) {
        assertEquals(text, a.ime.editable.toString());
        assertEquals(s, Selection.getSelectionStart(a.ime.editable));
        assertEquals(e, Selection.getSelectionEnd(a.ime.editable));
        assertEquals(cs, BaseInputConnection.getComposingSpanStart(a.ime.editable));
        assertEquals(ce, BaseInputConnection.getComposingSpanEnd(a.ime.editable));
    }

    @Test
    public void startMakesTheViewAnEditorAndStopRefuses() {
        assertFalse(v.onCheckIsTextEditor());
        assertNull(connect());
        // The connection reports an inputType and imeOptions derived from start's last two
        // arguments, not copied from them, as the asserts below show.
        a.ime.start(7, "Héllo", 1, 3, 0x05, 0x02000000);
        // Showing the soft keyboard is posted, so the main looper is idled before its visibility
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(v.onCheckIsTextEditor());
        EditorInfo ei = new EditorInfo();
        InputConnection ic = v.onCreateInputConnection(ei);
        assertEquals(InputType.TYPE_CLASS_TEXT, ei.inputType);
        assertEquals(0x02000006, ei.imeOptions);
        assertEquals(1, ei.initialSelStart);
        assertEquals(3, ei.initialSelEnd);
        // With selection 1..3 in "Héllo", the text before the cursor is "H" and the selected text
        // is "él".
        assertEquals("H", EditorInfoCompat.getInitialTextBeforeCursor(ei, 10, 0).toString());
        assertEquals("él", EditorInfoCompat.getInitialSelectedText(ei, 0).toString());
        a.ime.stop(7);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(v.onCheckIsTextEditor());
        assertNull(connect());
        // A connection kept from before stop is refused and leaves the editable empty.
        assertFalse(ic.commitText("x", 1));
        assertEquals("", a.ime.editable.toString());
    }

    @Test
    public void editsInOneBatchLeaveOneStateInUtf16Offsets() {
        a.ime.start(1, "ab", 2, 2, InputType.TYPE_CLASS_TEXT, 0);
        InputConnection ic = connect();
        assertTrue(ic.beginBatchEdit());
        // The cursor lands after x, at UTF-16 offset 5, because the emoji takes offsets 2..4.
        ic.commitText("\uD83D\uDE00x", 1);            // ab😀x
        ic.deleteSurroundingText(1, 0);               // ab😀
        ic.setSelection(2, 2);
        // With the cursor at 2 in "ab😀", one code point before it is "b".
        ic.deleteSurroundingTextInCodePoints(1, 0);   // a😀
        ic.setComposingText("cd", 1);                 // acd😀, composing 1..3
        // Ending the only open batch returns false, because no batch remains open.
        assertFalse(ic.endBatchEdit());
        assertState("acd\uD83D\uDE00", 3, 3, 1, 3);
        // Selection 3..5 covers exactly the surrogate pair, and the composing span 1..3 is left as
        // it was.
        ic.setSelection(3, 5);
        assertState("acd\uD83D\uDE00", 3, 5, 1, 3);
    }

    @Test
    public void actionNextBackspaceAtStartAndArrowsGoToTheCoreAsKeys() {
        // On a single-line field with IME_ACTION_NEXT, the edits below are all accepted yet none
        // changes "ab" or the cursor at 0. They go to the core as keys instead.
        a.ime.start(2, "ab", 0, 0, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT);
        InputConnection ic = connect();
        assertTrue(ic.commitText("\n", 1));
        assertTrue(ic.performEditorAction(EditorInfo.IME_ACTION_NEXT));
        assertTrue(ic.deleteSurroundingText(1, 0));
        assertTrue(ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        assertTrue(ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0,
                KeyEvent.META_SHIFT_ON)));
        assertState("ab", 0, 0, -1, -1);
        // A multi-line field takes Enter and the action as a new line instead.
        a.ime.start(3, "ab", 2, 2, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        ic = connect();
        assertTrue(ic.commitText("\n", 1));
        assertTrue(ic.performEditorAction(EditorInfo.IME_ACTION_DONE));
        // Both the committed newline and the DONE action insert "\n" at the cursor, giving offset
        // 4.
        assertState("ab\n\n", 4, 4, -1, -1);
    }

    @Test
    public void updateReplacesAndRestartsOnlyOnTextChange() {
        a.ime.start(3, "abc", 0, 0, InputType.TYPE_CLASS_TEXT, 0);
        InputConnection ic = connect();
        // A null text keeps the text and only moves the selection, so the existing connection
        // stays live. commitText then replaces "b" (selection 1..2) with "x".
        a.ime.update(3, 1, null, 1, 2);
        assertTrue(ic.commitText("x", 1));            // same connection still live
        assertState("axc", 2, 2, -1, -1);
        // New text replaces the editable. The selection start 9 lies past the end of "hello" and
        // ends up at 5.
        a.ime.update(3, 2, "hello", 9, 5);
        assertState("hello", 5, 5, -1, -1);
        assertFalse(ic.commitText("y", 1));           // restarted: the old connection is stale
        // An update for another session id is ignored.
        a.ime.update(99, 3, "other", 0, 0);
        assertState("hello", 5, 5, -1, -1);
        InputConnection fresh = connect();
        a.ime.start(4, "new", 3, 3, InputType.TYPE_CLASS_TEXT, 0);
        assertFalse(fresh.commitText("z", 1));        // from the earlier session
        // A connection made after the new start is live and appends at the cursor, so "new"
        // becomes "newz".
        assertTrue(connect().commitText("z", 1));
        assertState("newz", 4, 4, -1, -1);
    }

    @Test
    public void contextActionsUseEditableAndClipboard() {
        ClipboardManager cb = a.getSystemService(ClipboardManager.class);
        a.ime.start(5, "hello world", 0, 5, InputType.TYPE_CLASS_TEXT, 0);
        InputConnection ic = connect();
        // Cut takes the selection 0..5, "hello", to the clipboard, leaving the cursor at 0.
        assertTrue(ic.performContextMenuAction(android.R.id.cut));
        assertEquals("hello", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertState(" world", 0, 0, -1, -1);
        // Paste puts "hello" back at the cursor, and selectAll then copy puts the whole "hello
        // world" on the clipboard.
        assertTrue(ic.performContextMenuAction(android.R.id.paste));
        assertTrue(ic.performContextMenuAction(android.R.id.selectAll));
        assertTrue(ic.performContextMenuAction(android.R.id.copy));
        assertEquals("hello world", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // A password never goes to the clipboard.
        a.ime.start(6, "titok", 0, 5, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
        // A known clip is set first, so the refused copy can be shown to leave the clipboard
        // untouched.
        cb.setPrimaryClip(ClipData.newPlainText("x", "-"));
        assertFalse(connect().performContextMenuAction(android.R.id.copy));
        assertEquals("-", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
