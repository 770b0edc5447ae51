/*
 * Draws a native chat input bar (a text field and a round send button) over the activity's web
 * content, at the bottom of the `android.R.id.content` frame. It relays the user's typing and send
 * taps to JavaScript as 'change' and 'submit' events. `show` builds the bar once, and `hide` tears
 * it down and nulls `bar`, `edit` and `watcher` so a later `show` can rebuild it. Every method
 * does its view work inside `runOnUiThread`, so these fields and `suppressEvents` are touched only
 * on the UI thread. The bar's bottom margin follows window insets: it sits at the keyboard's
 * height when the keyboard is open, and otherwise at the base offset plus the system bar inset.
 */
package one.selma.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * SelmaNativeInputPlugin.java — нативный ввод для чата.
 *
 * JS вызывает show() → плагин рисует нативный EditText + кнопку отправки
 * поверх WebView, прямо в Android Activity.
 *
 * При каждом изменении текста — notifyListeners('change', {value}).
 * При тапе на кнопку отправки — notifyListeners('submit', {value}).
 *
 * Методы:
 *   show({text, placeholder, bottomMarginDp})
 *   hide()
 *   setText({value})
 *   getText() → {value}
 *   focus()
 *
 * События:
 *   'change' → {value}
 *   'submit' → {value}
 */
@CapacitorPlugin(name = "SelmaNativeInput")
public class SelmaNativeInputPlugin extends Plugin {

    /**
     * Non-null exactly while the bar is shown; `show` uses it as its "already shown" guard, and
     * `hideInternal` resets it.
     */
    private LinearLayout bar;
    /**
     * `getText`, `setText`, `focus`, `emitSubmit` and the bar's click handler all check this for
     * null, because JS may call them before `show` or after `hide`.
     */
    private EditText edit;
    /**
     * Kept so `hideInternal` can detach the same listener instance that `show` attached.
     */
    private TextWatcher watcher;
    /** Флаг: программная запись в EditText (из JS setText) — не ретранслировать change обратно. */
    private boolean suppressEvents = false;

    /**
     * Options are read on the calling thread before posting, with defaults of the Russian
     * placeholder, 60 dp and empty text. A second `show` while the bar exists resolves without
     * applying its options.
     */
    @PluginMethod
    public void show(PluginCall call) {
        String placeholder = call.getString("placeholder", "Написать сообщение...");
        int bottomMarginDp = call.getInt("bottomMarginDp", 60);
        // Начальное значение EditText (например, черновик при открытии экрана).
        String initialText = call.getString("text", "");
        // Views may only be created and attached on the UI thread; the call is resolved or
        // rejected from inside this block, so the JS promise settles only after the bar is in
        // place.
        getActivity().runOnUiThread(() -> {
            try {
                if (bar != null) {
                    // Уже показан — ничего не делаем.
                    Log.d(TAG, "show() noop — bar already exists");
                    call.resolve();
                    return;
                }
                // The bar is attached to the activity's content frame, which is why
                // `FrameLayout.LayoutParams` with gravity are used for it below.
                FrameLayout root = getActivity().findViewById(android.R.id.content);
                if (root == null) {
                    call.reject("No content view");
                    return;
                }
                Log.d(TAG, "show() root=" + root.getClass().getSimpleName() + " children=" + root.getChildCount());

                // ─── Контейнер ───
                bar = new LinearLayout(getContext());
                bar.setOrientation(LinearLayout.HORIZONTAL);
                bar.setGravity(Gravity.CENTER_VERTICAL);
                bar.setPadding(dp(10), dp(6), dp(10), dp(6));
                bar.setBackgroundColor(Color.parseColor("#0a0a0c"));

                // ─── EditText ───
                edit = new EditText(getContext());
                edit.setHint(placeholder);
                edit.setHintTextColor(Color.parseColor("#71717a"));
                edit.setTextColor(Color.parseColor("#e4e4e7"));
                edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // No editor-action listener is set, so sending happens only through the button's
                // click handler.
                edit.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // Stops the keyboard from switching to its full-screen extract editor, as it may
                // in landscape, so the bar stays visible while typing.
                edit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
                edit.setMinLines(1);
                // The field grows from one to six lines as text wraps; beyond that its content
                // scrolls.
                edit.setMaxLines(6);
                edit.setPadding(dp(12), dp(10), dp(12), dp(10));
                edit.setFocusable(true);
                edit.setFocusableInTouchMode(true);
                edit.setClickable(true);
                edit.setText(initialText);
                // Places the cursor after the initial text; for "" this is index 0.
                edit.setSelection(initialText.length());

                edit.setOnFocusChangeListener((v, hasFocus) -> {
                    Log.d(TAG, "edit focus=" + hasFocus);
                });

                GradientDrawable inputBg = new GradientDrawable();
                inputBg.setShape(GradientDrawable.RECTANGLE);
                inputBg.setCornerRadius(dp(18));
                inputBg.setColor(Color.parseColor("#18181b"));
                inputBg.setStroke(dp(1), Color.parseColor("#3f3f46"));
                edit.setBackground(inputBg);

                // Width 0 with weight 1 gives the field all horizontal space left after the 40 dp
                // button and its 8 dp left margin.
                LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                bar.addView(edit, editLp);

                // ─── Кнопка отправки (indigo круг 40×40) ───
                ImageView btn = new ImageView(getContext());
                btn.setContentDescription("Отправить");
                btn.setImageDrawable(getContext().getResources().getDrawable(
                        android.R.drawable.ic_menu_send, getContext().getTheme()));
                btn.setColorFilter(Color.WHITE);
                GradientDrawable btnBg = new GradientDrawable();
                btnBg.setShape(GradientDrawable.OVAL);
                btnBg.setColor(Color.parseColor("#6366f1"));
                btn.setBackground(btnBg);
                int btnSize = dp(40);
                LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnSize, btnSize);
                btnLp.leftMargin = dp(8);
                // 10 dp padding on each side of the 40 dp circle leaves a 20 dp area for the send
                // icon.
                btn.setPadding(dp(10), dp(10), dp(10), dp(10));
                // Sends the current text but does not clear the field; JS must call `setText` to
                // empty it.
                btn.setOnClickListener(v -> {
                    emitSubmit();
                });
                bar.addView(btn, btnLp);

                // ─── TextWatcher → change ───
                // В JS уходит только ввод пользователя (suppressEvents=false).
                watcher = new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    // Fires after every text change, including programmatic ones from `setText`,
                    // which `suppressEvents` filters out. Each event carries the whole text, not a
                    // diff.
                    @Override public void afterTextChanged(Editable s) {
                        if (suppressEvents) return;
                        JSObject data = new JSObject();
                        data.put("value", s.toString());
                        notifyListeners("change", data);
                    }
                };
                edit.addTextChangedListener(watcher);

                // LayoutParams контейнера: FrameLayout.LayoutParams, gravity BOTTOM | CENTER_HORIZONTAL,
                // bottomMargin = dp(bottomMarginDp).
                FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                barLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // Начальный отступ — без учёта insets (они придут через ViewCompat).
                barLp.bottomMargin = dp(bottomMarginDp);
                bar.setLayoutParams(barLp);

                // Z-index выше WebView (эмулируем через elevation и setTranslationZ).
                bar.setElevation(dp(16));
                bar.setTranslationZ(dp(16));
                // A clickable view consumes its touches, so taps on the bar's padding reach the
                // handler below instead of falling through to the web content underneath.
                bar.setClickable(true);
                // The container itself takes no focus, so focus lands on the text field.
                bar.setFocusable(false);

                // Тап на фон контейнера (вне EditText) → просто фокусируем EditText.
                bar.setOnClickListener(v -> {
                    Log.d(TAG, "bar click → requestFocus");
                    // After `hide`, `edit` is null while this listener still exists on the
                    // detached bar.
                    if (edit != null) {
                        edit.requestFocus();
                        InputMethodManager imm = (InputMethodManager)
                                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                // Added as the last child of the content frame, so it is drawn over earlier
                // children such as the WebView container.
                root.addView(bar);
                bar.bringToFront();

                // ─── Динамический bottomMargin: учитываем IME + nav bar insets ───
                // Клавиатура открыта (ime.bottom > 0) → ставим её высоту.
                // Клавиатура закрыта → nav bar + базовое смещение (dp(bottomMarginDp)).
                final int basePx = dp(bottomMarginDp);
                // Example: with density 2 and `bottomMarginDp` 60, `basePx` is 120. With the
                // keyboard closed and a 48 px system bar, the margin becomes 168. With an 800 px
                // keyboard, it becomes 800 and the base offset is dropped.
                ViewCompat.setOnApplyWindowInsetsListener(bar, (v, insets) -> {
                    Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                    Insets nav = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                    int target = ime.bottom > 0 ? ime.bottom : (basePx + nav.bottom);
                    // Layout params are reassigned only on a real change, so repeated inset
                    // dispatches with equal values cause no extra layout pass.
                    if (lp.bottomMargin != target) {
                        lp.bottomMargin = target;
                        v.setLayoutParams(lp);
                        Log.d(TAG, "insets → bottomMargin=" + target
                                + " (ime=" + ime.bottom + ", sysNav=" + nav.bottom + ")");
                    }
                    // The insets are returned unconsumed.
                    return insets;
                });
                // Forces a first inset dispatch, so the margin is corrected right away instead of
                // waiting for the next keyboard or system bar change.
                ViewCompat.requestApplyInsets(bar);

                Log.d(TAG, "show() bar added, bottomMarginDp=" + bottomMarginDp);
                call.resolve();
            } catch (Throwable t) {
                Log.e(TAG, "show() failed", t);
                call.reject("show failed: " + t.getMessage());
            }
        });
    }

    /**
     * Safe to call when nothing is shown: `hideInternal` returns early and the call still
     * resolves.
     */
    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            hideInternal();
            call.resolve();
        });
    }

    /**
     * The value is read before posting. When the bar is not shown, the call resolves and the value
     * is not kept for a later `show`.
     */
    @PluginMethod
    public void setText(PluginCall call) {
        String value = call.getString("value", "");
        getActivity().runOnUiThread(() -> {
            if (edit != null) {
                // `TextWatcher` callbacks run synchronously inside `EditText.setText`, so raising
                // the flag around the call hides exactly this write from the watcher; `finally`
                // clears it even if `setText` throws.
                suppressEvents = true;
                try {
                    edit.setText(value);
                    edit.setSelection(value.length());
                } finally {
                    suppressEvents = false;
                }
            }
            call.resolve();
        });
    }

    /**
     * Reads the view on the UI thread; resolves with an empty value when the bar is not shown.
     */
    @PluginMethod
    public void getText(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject ret = new JSObject();
            ret.put("value", edit != null ? edit.getText().toString() : "");
            call.resolve(ret);
        });
    }

    /**
     * Requests focus first, then asks the input method to show the keyboard implicitly; does
     * nothing but resolve when the bar is not shown.
     */
    @PluginMethod
    public void focus(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (edit != null) {
                edit.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            }
            call.resolve();
        });
    }

    /**
     * Runs on the UI thread from the button's click handler.
     */
    private void emitSubmit() {
        if (edit == null) return;
        JSObject data = new JSObject();
        data.put("value", edit.getText().toString());
        notifyListeners("submit", data);
    }

    /**
     * Detaches the watcher so the discarded field can emit no further 'change' events; clearing
     * the three fields reopens `show`'s guard.
     */
    private void hideInternal() {
        if (bar == null) return;
        if (edit != null && watcher != null) {
            edit.removeTextChangedListener(watcher);
        }
        ViewGroup parent = (ViewGroup) bar.getParent();
        if (parent != null) parent.removeView(bar);
        bar = null;
        edit = null;
        watcher = null;
    }

    /**
     * Multiplies by screen density and truncates toward zero, e.g. 10 dp at density 2.75 gives
     * 27.5, stored as 27 px.
     */
    private int dp(int v) {
        float d = getContext().getResources().getDisplayMetrics().density;
        return (int) (v * d);
    }

    private static final String TAG = "SelmaNativeInput";
}
