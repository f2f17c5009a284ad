/*
 * Collects barcode scanner input in a one-line text field and turns it into submitted codes. Text
 * arrives from the IME, or through hardware(), which receives key events. Each edit reports the
 * current text to changed. submit clears the field, reports an empty text to changed and passes
 * any non-blank code to scanned. A code is submitted on a CR or LF in the text, on an Enter key,
 * on an editor action, or by a delayed auto-submit once the text matches the expected rack or any
 * rack barcode. The single autoSubmit runnable is cancelled before every re-post, so at most one
 * check is pending.
 */
package uz.daymarket.rackcapture;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class BarcodeInput extends AppCompatEditText {
    /**
     * Debounce delay before an auto-submit check, also used as the retry interval while IME text
     * is still composing.
     */
    static final long AUTO_SUBMIT_DELAY_MS = 700;
    private final Consumer<String> scanned;
    private final Consumer<String> changed;
    /**
     * Set only inside restore, so the watcher ignores programmatic setText and restore schedules
     * the check itself.
     */
    private boolean updating;

    /**
     * Rack code the text must match for auto-submit; while it is empty, expected-code mode never
     * auto-submits.
     */
    private String expectedCode = "";
    /**
     * Extra gate from the caller, evaluated when the delayed check runs; until an enable method is
     * called it returns false, so auto-submit stays off.
     */
    private BooleanSupplier canAutoSubmit = () -> false;
    private boolean anyRack;
    /**
     * One shared instance, so removeCallbacks cancels exactly the pending check.
     */
    private final Runnable autoSubmit = this::checkAutoSubmit;

    BarcodeInput(Context context, Consumer<String> scanned, Consumer<String> changed) {
        super(context);
        this.scanned = scanned;
        this.changed = changed;
        setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setMaxLines(1);
        setHorizontallyScrolling(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setShowSoftInputOnFocus(false);
        setSelectAllOnFocus(false);
        setContentDescription("Код со сканера");
        setHint("Ожидаем сканирование…");
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}

            public void afterTextChanged(Editable edit) {
                // Without this skip, restore's setText would report the text to changed and
                // schedule a check on top of restore's own call.
                if (updating) {
                    return;
                }
                String value = edit.toString();
                // A scanner may append CR/LF; treat it as the end of the code.
                int end = terminator(value);
                // Example: "A12\r\n" gives end 3, so "A12" is submitted and the field is cleared;
                // anything after the first terminator is dropped.
                if (end >= 0) {
                    submit(value.substring(0, end));
                    return;
                }
                changed.accept(value);
                scheduleAutoSubmit();
            }
        });
        setOnEditorActionListener((view, actionId, event) -> {
            // Enter submits only on the first key-down; the key-up and auto-repeats still return
            // true, so they are consumed and cannot submit again.
            if (event != null && isEnter(event)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    submit();
                }
                return true;
            }
            // Done, Go, Next, Send and IME_NULL all count as the end of a code; any other action
            // returns false and is left to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_NULL) {
                submit();
                return true;
            }
            return false;
        });
    }

    /**
     * Switches auto-submit to a single rack: the text must pass Flow.matches against rack.
     * Scheduling at once checks text already in the field.
     */
    void enableAutoSubmit(String rack, BooleanSupplier canAutoSubmit) {
        expectedCode = rack;
        anyRack = false;
        this.canAutoSubmit = canAutoSubmit;
        scheduleAutoSubmit();
    }

    /**
     * Switches auto-submit to any text from which Flow.rackFromBarcode extracts a non-empty rack.
     */
    void enableAnyRackAutoSubmit(BooleanSupplier canAutoSubmit) {
        expectedCode = "";
        anyRack = true;
        this.canAutoSubmit = canAutoSubmit;
        scheduleAutoSubmit();
    }

    private boolean autoSubmitMatches() {
        String value = getText().toString();
        return anyRack
                ? !Flow.rackFromBarcode(value).isEmpty()
                : !expectedCode.isEmpty() && Flow.matches(value, expectedCode);
    }

    /**
     * Cancelling first means each edit restarts the 700 ms wait; text that does not match leaves
     * nothing scheduled.
     */
    private void scheduleAutoSubmit() {
        removeCallbacks(autoSubmit);
        if (autoSubmitMatches()) {
            postDelayed(autoSubmit, AUTO_SUBMIT_DELAY_MS);
        }
    }

    /**
     * Runs when the delay ends and rechecks everything, because focus, the caller's gate or the
     * text may have changed. If a check fails, nothing is re-posted; a later edit, focus gain,
     * attach or enable call schedules again.
     */
    private void checkAutoSubmit() {
        if (!isAttachedToWindow() || !hasWindowFocus() || !isFocused() || !canAutoSubmit.getAsBoolean()) {
            return;
        }
        if (!autoSubmitMatches()) {
            return;
        }
        // Wait while the IME is still composing text.
        if (BaseInputConnection.getComposingSpanStart(getText()) >= 0) {
            // The runnable has already fired, so re-posting here cannot create a second pending
            // check.
            postDelayed(autoSubmit, AUTO_SUBMIT_DELAY_MS);
            return;
        }
        submit();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoSubmit();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoSubmit);
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            scheduleAutoSubmit();
        } else {
            // Losing window focus cancels the check; checkAutoSubmit would reject it anyway, and
            // regaining focus reschedules it.
            removeCallbacks(autoSubmit);
        }
    }

    static boolean isEnter(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Index of the first CR or LF, or -1 when the text has neither.
     */
    private static int terminator(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) == '\r' || value.charAt(index) == '\n') {
                return index;
            }
        }
        return -1;
    }

    /**
     * Replaces the text and moves the cursor to its end without notifying changed. The updating
     * flag brackets setText to keep the watcher silent, then one explicit schedule call checks the
     * new text.
     */
    void restore(String value) {
        updating = true;
        setText(value);
        setSelection(length());
        updating = false;
        scheduleAutoSubmit();
    }

    void submit() {
        submit(getText().toString());
    }

    /**
     * The field is cleared before the listeners run, so they see it empty. changed always receives
     * an empty string, even when value is blank and scanned is skipped.
     */
    private void submit(String value) {
        removeCallbacks(autoSubmit);
        restore("");
        changed.accept("");
        // Whitespace-only input is dropped, but the value passed to scanned is not trimmed.
        if (!value.trim().isEmpty()) {
            scanned.accept(value);
        }
    }

    /**
     * Feeds a hardware key event into the field; true means the event was consumed, false leaves
     * it to normal key handling.
     */
    boolean hardware(KeyEvent event) {
        // ACTION_MULTIPLE carries a whole string at once. It is inserted as is, so a CR or LF
        // inside it reaches the watcher and triggers submit.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
            replaceSelection(event.getCharacters());
            return true;
        }
        if (isEnter(event)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                submit();
            }
            return true;
        }
        // Shortcut chords are not taken as barcode characters.
        if (event.isCtrlPressed() || event.isAltPressed() || event.isMetaPressed()) {
            return false;
        }
        // getUnicodeChar gives 0 for keys with no character, so those fail the check below, as do
        // control characters, and are returned unhandled.
        int character = event.getUnicodeChar();
        if (character < 32 || !Character.isValidCodePoint(character)
                || Character.isISOControl(character)) {
            return false;
        }
        // Only the first key-down inserts; key-ups and repeats are consumed without input. toChars
        // also covers code points above U+FFFF.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            replaceSelection(new String(Character.toChars(character)));
        }
        return true;
    }

    private void replaceSelection(String value) {
        // Selection ends can be -1 when there is no selection and can be reversed; clamping and
        // min/max handle both, e.g. start 5 and end 2 replace the range 2..5.
        int start = Math.max(0, getSelectionStart());
        int end = Math.max(0, getSelectionEnd());
        getText().replace(Math.min(start, end), Math.max(start, end), value);
    }
}
