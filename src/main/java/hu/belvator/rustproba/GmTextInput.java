/*
 * Connects the Android soft keyboard to native code. An ImeView gives the IME a Connection, the
 * Connection edits one shared Editable, and each finished change is sent to native code through
 * nativeImeState. Keys the buffer cannot express, such as backspace at the very start or the
 * editor action, go through nativeImeKey instead. Native code drives sessions with start, update,
 * show and stop. connect returns null until start has run, and each restart or stop bumps
 * generation, so older Connections turn stale and refuse edits. The batch counter holds back
 * reporting until the outermost batch edit closes.
 */
package hu.belvator.rustproba;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.view.inputmethod.EditorInfoCompat;

/// Az IME kétirányú összeköttetése a natív oldallal: amit az Android
/// kér, azt szerkesztjük, és az új állapotot egy natív hívással
/// visszaadjuk.
///
/// A módosítások batch-ben (beginBatchEdit…endBatchEdit) futnak, így
/// egy összetartozó sorozatból egyetlen állapotüzenet lesz.
final class GmTextInput {

    // A natív oldalnak átadott gombkódok.
    private static final int KEY_ACTION = 1;
    private static final int KEY_NEXT = 2;
    private static final int KEY_BACKSPACE = 3;
    private static final int KEY_UP = 4;
    private static final int KEY_DOWN = 5;

    /**
     * Focusable view that claims to be a text editor only while its host is active. It passes
     * connection requests to connect, so with no host it hands the IME no connection.
     */
    public static final class ImeView extends View {
        GmTextInput host;

        public ImeView(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return host != null && host.isActive();
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            return host == null ? null : host.connect(outAttrs);
        }
    }

    /**
     * Each Connection records the generation at its creation, and every override checks stale()
     * first. Mutating calls wrap the base-class edit in beginBatchEdit/endBatchEdit, so one edit
     * produces at most one report when the outermost batch closes.
     */
    public final class Connection extends BaseInputConnection {
        private final int gen;

        public Connection(int gen) {
            // The true argument makes BaseInputConnection work in full-editor mode on the Editable
            // from getEditable, instead of falling back to sending key events.
            super(view, true);
            this.gen = gen;
        }

        @Override
        public boolean beginBatchEdit() {
            if (stale()) return false;
            batch++;
            return true;
        }

        @Override
        public void closeConnection() {
            if (!stale()) {
                // Resetting batch lets report run even if the IME disconnects in the middle of a
                // batch, so the final state still reaches the IME and native code.
                batch = 0;
                report();
            }
            super.closeConnection();
        }

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            // A completion without text is rejected; otherwise it is committed like typed text
            // with the cursor placed after it.
            if (text == null || text.getText() == null) return false;
            return commitText(text.getText(), 1);
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correctionInfo) {
            // Corrections are acknowledged but change nothing in the buffer.
            return !stale();
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (stale()) return false;
            // For example, with a single-line type and IME_ACTION_DONE in imeOptions, a committed
            // "\n" becomes action(IME_ACTION_DONE) and then KEY_ACTION, and no newline is
            // inserted.
            if (!ImeLogic.multiline(inputType) && text != null
                    && TextUtils.equals(text, "\n")) {
                // Egysoros mezőben az Enter a billentyűzet művelete
                // lesz — a szöveg nem változik.
                action(imeOptions & EditorInfo.IME_MASK_ACTION);
                return true;
            }
            beginBatchEdit();
            boolean ok = super.commitText(text, newCursorPosition);
            endBatchEdit();
            return ok;
        }

        /**
         * Passes the selection, the requested lengths and the composing-span start to
         * ImeLogic.deleteAtStart; when that returns true, the delete is turned into a native
         * backspace key.
         */
        private boolean atStart(int beforeLength, int afterLength) {
            return ImeLogic.deleteAtStart(
                    Selection.getSelectionStart(editable),
                    Selection.getSelectionEnd(editable),
                    beforeLength, afterLength, getComposingSpanStart(editable));
        }
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (stale()) return false;
            if (atStart(beforeLength, afterLength)) {
                key(KEY_BACKSPACE, false);          // a mező elején: a natív oldal törli
                return true;
            }
            beginBatchEdit();
            boolean ok = super.deleteSurroundingText(beforeLength, afterLength);
            endBatchEdit();
            return ok;
        }
        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            if (stale()) return false;
            if (atStart(beforeLength, afterLength)) {
                key(KEY_BACKSPACE, false);
                return true;
            }
            beginBatchEdit();
            boolean ok = super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
            endBatchEdit();
            return ok;
        }
        @Override
        public boolean endBatchEdit() {
            if (stale()) return false;
            if (batch > 0) batch--;
            if (batch == 0) report();
            return batch > 0;
        }
        @Override
        public boolean finishComposingText() {
            if (stale()) return false;
            beginBatchEdit();
            boolean ok = super.finishComposingText();
            endBatchEdit();
            return ok;
        }
        @Override
        public Editable getEditable() {
            return editable;
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            if (stale()) return null;
            // With the monitor flag, the token is kept so that each later report also pushes
            // extracted text; restart and stop reset it to -1.
            if (request != null && (flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
                extractToken = request.token;
            }
            return extracted();
        }

        @Override
        public boolean performContextMenuAction(int id) {
            if (stale()) return false;
            // The selection ends read -1 when no selection is set, so they are clamped to 0 and
            // ordered into s <= e.
            int a = Math.max(Selection.getSelectionStart(editable), 0);
            int b = Math.max(Selection.getSelectionEnd(editable), 0);
            int s = Math.min(a, b), e = Math.max(a, b);
            ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only a text class combined with the plain password variation counts as a password
            // here, and that flag blocks copy and cut.
            boolean password = (inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
                    == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (id == android.R.id.selectAll) {
                // Select-all is handled before the clipboard check, so it works even if no
                // clipboard service is available.
                return setSelection(0, editable.length());
            }
            if (cb == null) return false;
            if ((id == android.R.id.copy || id == android.R.id.cut)) {
                // Jelszót nem teszünk a vágólapra.
                if (s != e && !password) {
                    ClipData clip = ClipData.newPlainText("Belvator", editable.subSequence(s, e).toString());
                    cb.setPrimaryClip(clip);
                    // The cut range is non-empty, so delete removes exactly s..e and leaves the
                    // cursor at s.
                    if (id == android.R.id.cut) delete(s, e, true);
                    return true;
                }
                return false;
            }
            if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
                ClipData clip = cb.getPrimaryClip();
                // Only the first clip item is used, coerced to text. It goes through commitText,
                // so it replaces the selection and reports like typed input.
                CharSequence text = clip == null || clip.getItemCount() == 0
                        ? null : clip.getItemAt(0).coerceToText(context);
                return text != null && commitText(text.toString(), 1);
            }
            return false;
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            if (stale()) return false;
            // Editor actions from the IME share the Enter path: a newline when multiline,
            // otherwise a native key.
            action(editorAction);
            return true;
        }
        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            // Private commands are accepted and ignored.
            return true;
        }
        @Override
        public boolean requestCursorUpdates(int cursorUpdateMode) {
            // Cursor-anchor updates are not offered; returning false tells the IME so.
            return false;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (stale() || event == null) return false;
            // Only key-down events act, but the handled keys also consume key-up events by
            // returning true, so the base class never processes them.
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            int s = Selection.getSelectionStart(editable), e = Selection.getSelectionEnd(editable);
            // left/right are the ordered, clamped selection bounds; s stays the anchor and e the
            // moving end for shift selection.
            int left = Math.max(Math.min(s, e), 0), right = Math.max(Math.max(s, e), 0);
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL -> {
                    if (down) delete(left, right, true);
                    return true;
                }
                case KeyEvent.KEYCODE_FORWARD_DEL -> {
                    if (down) delete(left, right, false);
                    return true;
                }
                case KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    if (down) action(imeOptions & EditorInfo.IME_MASK_ACTION);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (down) {
                        key(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? KEY_UP : KEY_DOWN, event.isShiftPressed());
                    }
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!down) return true;
                    boolean leftward = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT;
                    int cursor = Math.max(e, 0);
                    // Without shift, a ranged selection collapses to its edge: for 2..5, left
                    // gives 2 and right gives 5. Otherwise the cursor moves from e by ImeLogic's
                    // length, and shift keeps s as the anchor: cursor 4, lengthBefore 1,
                    // shift+left gives (4, 3).
                    if (!event.isShiftPressed() && left != right) {
                        setSelection(leftward ? left : right, leftward ? left : right);
                    } else {
                        int p = leftward ? cursor - ImeLogic.lengthBefore(editable, cursor)
                                : cursor + ImeLogic.lengthAfter(editable, cursor);
                        setSelection(event.isShiftPressed() ? Math.max(s, 0) : p, p);
                    }
                    return true;
                }
                case KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MOVE_END -> {
                    if (!down) return true;
                    int p = event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME
                            ? ImeLogic.lineStart(editable, Math.max(e, 0)) : ImeLogic.lineEnd(editable, Math.max(e, 0));
                    setSelection(event.isShiftPressed() ? Math.max(s, 0) : p, p);
                    return true;
                }
            }
            int c = event.getUnicodeChar();
            // A printable character is committed as a string built from its code point. Characters
            // with no mapping, combining (dead) accents and Ctrl combinations fall through to the
            // base class.
            if (c != 0 && (c & KeyCharacterMap.COMBINING_ACCENT) == 0
                    && !event.isCtrlPressed()) {
                if (down) commitText(new String(new int[] { c }, 0, 1), 1);
                return true;
            }
            return super.sendKeyEvent(event);
        }
        @Override
        public boolean setComposingRegion(int start, int end) {
            if (stale()) return false;
            beginBatchEdit();
            boolean ok = super.setComposingRegion(start, end);
            endBatchEdit();
            return ok;
        }
        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (stale()) return false;
            beginBatchEdit();
            boolean ok = super.setComposingText(text, newCursorPosition);
            endBatchEdit();
            return ok;
        }
        @Override
        public boolean setSelection(int start, int end) {
            if (stale()) return false;
            beginBatchEdit();
            boolean ok = super.setSelection(start, end);
            endBatchEdit();
            return ok;
        }

        /**
         * A connection is stale once input is stopped or a restart or stop has advanced generation
         * past the value it captured.
         */
        private boolean stale() {
            return !active || gen != generation;
        }

        /**
         * In multiline mode this calls super.commitText directly; going through the override would
         * send "\n" back into action for single-line checks. In single-line mode it reports first,
         * so native code holds the current text before the NEXT or ACTION key arrives.
         */
        private void action(int editorAction) {
            if (ImeLogic.multiline(inputType)) {
                beginBatchEdit();
                super.commitText("\n", 1);
                endBatchEdit();
            } else {
                report();
                key(editorAction == EditorInfo.IME_ACTION_NEXT ? KEY_NEXT : KEY_ACTION, false);
            }
        }

        /**
         * An empty range grows by ImeLogic's length before or after the cursor, and backspace at
         * offset 0 goes to native code. For example, cursor 3 with lengthBefore 1 deletes 2..3 and
         * leaves the cursor at 2. Composing is finished first so no composing span covers the
         * deleted range.
         */
        private void delete(int start, int end, boolean before) {
            if (start == end) {
                if (before) {
                    if (start == 0) {
                        key(KEY_BACKSPACE, false);
                        return;
                    }
                    start -= ImeLogic.lengthBefore(editable, start);
                } else {
                    end += ImeLogic.lengthAfter(editable, end);
                }
            }
            // If the grown range is still empty, such as forward delete at the end of the text,
            // nothing changes and nothing is reported.
            if (start == end) return;
            beginBatchEdit();
            super.finishComposingText();
            editable.delete(start, end);
            Selection.setSelection(editable, start);
            endBatchEdit();
        }
    }

    private final View view;
    /**
     * Single buffer shared by this object and every Connection; it holds text, selection and
     * composing spans.
     */
    final Editable editable = new SpannableStringBuilder();
    private final Context context;
    private boolean active;
    /**
     * Session id given by native code; start, update, show and stop ignore calls for any other id.
     */
    private int session;
    private int inputType = EditorInfo.TYPE_CLASS_TEXT;
    private int imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
    /**
     * Revision number from native code, sent back with each state so native code can tell which
     * update the state follows.
     */
    private int rev;
    /**
     * Nesting depth of open batch edits; report does nothing while it is above zero.
     */
    private int batch;
    /**
     * Bumped by restart and stop to mark every existing Connection as stale.
     */
    private int generation;
    /**
     * Token for extracted-text monitoring; -1 means the IME has not asked to monitor.
     */
    private int extractToken = -1;
    // Legutóbb továbbított állapot; csak eltérés esetén küldünk újat.
    private String sentText;
    /**
     * Composing values are stored raw (-1 when none), exactly as later compared in report.
     */
    private int sentRev, sentSelStart, sentSelEnd, sentComposeStart, sentComposeEnd;

    /**
     * Links the view back to this object so it can offer connections.
     */
    public GmTextInput(ImeView v) {
        view = v;
        context = v.getContext();
        v.host = this;
    }

    /**
     * active is set before the text is loaded, and remember marks this initial state as already
     * sent, so native text is not echoed back. restart then makes the IME reconnect with the new
     * EditorInfo, and show brings up the keyboard.
     */
    public void start(int session, String text, int selStart, int selEnd,
                       int inputType, int imeOptions) {
        this.session = session;
        rev = 0;
        this.inputType = ImeLogic.sanitizeType(inputType);
        this.imeOptions = ImeLogic.sanitizeOptions(imeOptions);
        active = true;
        replaceAll(text);
        select(selStart, selEnd);
        remember();
        if (!view.hasFocus()) view.requestFocus();
        restart();
        show();
    }

    /**
     * Bumping generation makes existing connections stale. restartInput then lets the IME
     * reconnect, but connect returns null while inactive. Nulling sentText makes the next
     * comparison in report fail.
     */
    public void stop(int session) {
        if (session != this.session) return;
        active = false;
        generation++;
        batch = 0;
        extractToken = -1;
        InputMethodManager imm = imm();
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            imm.restartInput(view);
        }
        editable.clear();
        sentText = null;
    }

    /**
     * Native code is the source of truth here: composing spans are always dropped, but the buffer
     * is replaced and the IME restarted only if the text differs. report then runs and reaches
     * native code whenever the rev or any position differs from the last sent state.
     */
    public void update(int session, int rev, String text,
                        int selStart, int selEnd) {
        if (!active || session != this.session) return;
        this.rev = rev;
        // Csak tényleges szövegváltozás indítja újra az IME-t; a puszta
        // kijelölés-mozgatás nem.
        boolean changed = text != null && !TextUtils.equals(editable, text);
        BaseInputConnection.removeComposingSpans(editable);
        if (changed) replaceAll(text);
        select(selStart, selEnd);
        batch = 0;
        if (changed) restart();
        report();
    }

    /**
     * Shows the keyboard only for the current, active session.
     */
    public void show(int session) {
        if (active && session == this.session) show();
    }

    // ---------- belső ----------

    private void show() {
        // Posted so that it runs after pending focus and connection work. The delayed retry skips
        // itself if the root insets already show the IME.
        view.post(() -> {
            if (!active) return;
            InputMethodManager imm = imm();
            if (imm != null) imm.showSoftInput(view, 0);
        });
        // Második próbálkozás, ha a billentyűzet az elsőre nem jelent meg.
        view.postDelayed(() -> {
            if (!active) return;
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
            if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) return;
            InputMethodManager imm = imm();
            if (imm != null) imm.showSoftInput(view, 0);
        }, 250L);
    }

    /**
     * Always sends the whole text; partial offsets of -1 mean a full replacement from offset 0.
     */
    private ExtractedText extracted() {
        ExtractedText et = new ExtractedText();
        et.text = editable.toString();
        et.startOffset = 0;
        et.partialStartOffset = -1;
        et.partialEndOffset = -1;
        et.selectionStart = Math.max(Selection.getSelectionStart(editable), 0);
        et.selectionEnd = Math.max(Selection.getSelectionEnd(editable), 0);
        et.flags = ImeLogic.multiline(inputType) ? 0 : ExtractedText.FLAG_SINGLE_LINE;
        return et;
    }

    private InputMethodManager imm() {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Failures in the native call are logged by class name and swallowed, so they do not propagate
     * into the IME callback that triggered them.
     */
    private void key(int code, boolean shift) {
        try {
            nativeImeKey(session, code, shift);
        } catch (Throwable t) {
            Log.w("belvator-rs", "[billentyűzet] a gomb átadása sikertelen: "
                    + t.getClass().getSimpleName());
        }
    }

    /**
     * Records the current state as the last one sent, so report treats it as unchanged.
     */
    private void remember() {
        sentText = editable.toString();
        sentRev = rev;
        sentSelStart = Selection.getSelectionStart(editable);
        sentSelEnd = Selection.getSelectionEnd(editable);
        sentComposeStart = BaseInputConnection.getComposingSpanStart(editable);
        sentComposeEnd = BaseInputConnection.getComposingSpanEnd(editable);
    }

    /**
     * Drops composing spans before the replace; a null text becomes an empty buffer.
     */
    private void replaceAll(String text) {
        BaseInputConnection.removeComposingSpans(editable);
        editable.replace(0, editable.length(), text == null ? "" : text);
    }

    /// Az állapot bejelentése batch-en kívül: az IME mindig frissítést
    /// kap, a natív oldal csak változás esetén, szöveg és pozíció
    /// egyszerre.
    private void report() {
        // Inside a batch, or when inactive, nothing is reported. Otherwise the IME is always told
        // the selection, while native code is called only when text, rev, selection or composing
        // span differ from the last send.
        if (!active || batch > 0) return;
        int ss = Selection.getSelectionStart(editable);
        int se = Selection.getSelectionEnd(editable);
        int cs = BaseInputConnection.getComposingSpanStart(editable);
        int ce = BaseInputConnection.getComposingSpanEnd(editable);
        InputMethodManager imm = imm();
        if (imm != null) {
            imm.updateSelection(view, ss, se, cs, ce);
            if (extractToken >= 0) imm.updateExtractedText(view, extractToken, extracted());
        }
        String text = editable.toString();
        if (text.equals(sentText) && rev == sentRev && ss == sentSelStart
                && se == sentSelEnd && cs == sentComposeStart && ce == sentComposeEnd) return;
        sentText = text;
        sentRev = rev;
        sentSelStart = ss;
        sentSelEnd = se;
        sentComposeStart = cs;
        sentComposeEnd = ce;
        try {
            // Selection ends are clamped to 0 but composing ends are passed raw, so -1 still means
            // no composing span.
            nativeImeState(session, rev, text, Math.max(ss, 0), Math.max(se, 0), cs, ce);
        } catch (Throwable t) {
            Log.w("belvator-rs", "[billentyűzet] az állapot átadása sikertelen: "
                    + t.getClass().getSimpleName());
        }
    }

    /**
     * Invalidates current connections and clears the batch and monitor state, because the IME will
     * open a fresh connection.
     */
    private void restart() {
        generation++;
        batch = 0;
        extractToken = -1;
        InputMethodManager imm = imm();
        if (imm != null) imm.restartInput(view);
    }

    /**
     * Both ends are clamped with ImeLogic.clamp against the buffer length before setting the
     * selection.
     */
    private void select(int s, int e) {
        Selection.setSelection(editable, ImeLogic.clamp(s, editable.length()), ImeLogic.clamp(e, editable.length()));
    }

    /**
     * Fills EditorInfo from the current settings and state: the action id comes from imeOptions,
     * the initial selection is ordered and clamped, and the caps mode and surrounding text come
     * from the buffer. Batch is reset, and the new Connection captures the current generation.
     */
    public InputConnection connect(EditorInfo outAttrs) {
        if (!active) return null;
        outAttrs.inputType = inputType;
        outAttrs.imeOptions = imeOptions;
        outAttrs.actionId = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        int s = Math.max(Selection.getSelectionStart(editable), 0);
        int e = Math.max(Selection.getSelectionEnd(editable), 0);
        outAttrs.initialSelStart = Math.min(s, e);
        outAttrs.initialSelEnd = Math.max(s, e);
        outAttrs.initialCapsMode = TextUtils.getCapsMode(editable, outAttrs.initialSelStart, inputType);
        EditorInfoCompat.setInitialSurroundingText(outAttrs, editable);
        batch = 0;
        return new Connection(generation);
    }

    /**
     * Sends the full state: session, rev, text, clamped selection and raw composing bounds.
     */
    private static native void nativeImeState(int session, int rev, String text, int selStart, int selEnd, int composeStart, int composeEnd);

    /**
     * Sends one of the KEY_ codes with the shift state.
     */
    private static native void nativeImeKey(int session, int keyCode, boolean shift);

    public boolean isActive() {
        return active;
    }
}
