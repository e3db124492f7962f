/*
 * Collects a five-character promo code in five single-character cells and, on Enter, the editor
 * Done action or the OK button, checks it against codes computed by MeldariaApplication. codeChars
 * is the shared state: CodeCellWatcher writes each cell's upper-cased character into it and
 * persists the whole string, the shared input filter keeps one character per cell and moves focus
 * forward, and the touch listener tracks which cell is current. findPromoDetails searches weekly
 * horizons for a code pair whose combination equals the entry; the three submit handlers store its
 * result, verify both halves, and may restore the app face captured at the end of onCreate. Each
 * submit path hides the keyboard and closes the screen whether or not the code matched.
 */
package ru.meldaria.android.app.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mobi.melmevia.bm.R;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.codec.ShortCodec;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.BlockScreen;

public class PromoCodeActivity extends BaseActivity {
    protected static final String logTag = FormatUtils.logTag(PromoCodeActivity.class);
    
    /**
     * touchListener and inputFilters are created on first use and then shared by all five cells.
     */
    private View.OnTouchListener touchListener;
    private InputFilter[] inputFilters;
    /**
     * Index 0..4 of the cell that takes the next typed character; the input filter advances it and
     * the touch listener sets it.
     */
    private int currentPosition;
    /**
     * Current characters of the five cells in cell order; its length stays five, and it is joined
     * into the string passed to findPromoDetails.
     */
    final char[] codeChars = new char[5];
    /**
     * App face as it was when onCreate finished; the submit handlers compare the current face
     * against it after resetActivation.
     */
    BlockScreen savedState;
    
    @Override
    protected void onStart() {
        super.onStart();
        // Orientation is fixed to ignore the sensor on every start, so turning the device does not
        // rotate the layout while a code is being typed.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.promo_code_screen);
        ((MeldariaApplication) getApplicationContext()).requestNetworkTimeNow();
        
        // main code
        String promoCodeChars = ((MeldariaApplication) getApplicationContext()).
                loadString("$promo-code-screen-code$", "");
        // A saved code is reused only when it has exactly five characters; otherwise every cell
        // starts as ShortCodec.symbolAt(0). For example, a saved "AB" is ignored and all five
        // cells get that symbol.
        if (promoCodeChars.isEmpty() || promoCodeChars.length() != codeChars.length) {
            char ch0 = ShortCodec.symbolAt(0);
            for (int i=0; i<codeChars.length; ++i) {
                codeChars[i] = ch0;
            }
        } else {
            for (int i=0; i<codeChars.length; ++i) {
                codeChars[i] = promoCodeChars.charAt(i);
            }
        }
        // Acts on ACTION_DOWN only, so the matching ACTION_UP returns false and the code is not
        // submitted twice; the body matches the editor and OK handlers.
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            
            @Override
            public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    try {
                        // The three ints are stored before verification, so they are written even
                        // when the checks below fail; when findPromoDetails found no match all
                        // three are 0.
                        PromoCodeResult promoCodeResult = findPromoDetails(new String(codeChars));
                        ((MeldariaApplication) getApplicationContext()).saveInt(
                                "$promo-code1$", promoCodeResult.firstCode);
                        ((MeldariaApplication) getApplicationContext()).saveInt(
                                "$promo-code2$", promoCodeResult.secondCode);
                        ((MeldariaApplication) getApplicationContext()).saveInt(
                                "$promo-horizon-in-days$", promoCodeResult.horizonInDays);
                        // Two stages: the first code, re-encoded, must equal the current
                        // activation code, and the second must equal computePromoCode(), which now
                        // runs after the matched horizon has just been saved. Only when both match
                        // is activation reset and the face checked.
                        int verificationCode1 = promoCodeResult.firstCode;
                        int verificationCode2 = promoCodeResult.secondCode;
                        String verificationCode1Test = ShortCodec.encode(verificationCode1);
                        String verificationCode1Value = ((MeldariaApplication) getApplicationContext()).
                                computeActivationCode();
                        if (verificationCode1Test.equals(verificationCode1Value)) {
                            String verificationCode2Test = ShortCodec.encode(verificationCode2);
                            String verificationCode2Value = ((MeldariaApplication) getApplicationContext())
                                    .computePromoCode();
                            if (verificationCode2Test.equals(verificationCode2Value)) {
                                ((MeldariaApplication) getApplicationContext()).resetActivation();
                                // savedState is read at click time; if the current face is a
                                // different object, it is set back and the current activity, cast
                                // to MainActivity, is asked to refresh.
                                if (savedState != ((MeldariaApplication) getApplicationContext()).getAppFace()) {
                                    ((MeldariaApplication) getApplicationContext()).setAppFace(savedState);
                                    ((MainActivity) ((MeldariaApplication) getApplicationContext())
                                            .getCurrentActivity())
                                                .refreshScreen();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Ошибки проверки промо-кода игнорируются
                    }
                    // Reached whether the code matched, failed or threw, since any Throwable from
                    // the checks is swallowed; a wrong code just closes the screen.
                    toggleKeyboard();
                    finish();
                    return true;
                }
                return false;
            }
        };
        // The same submission, run when the soft keyboard reports IME_ACTION_DONE rather than
        // sending an Enter key event.
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            
            @Override
            public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        PromoCodeResult promoCodeResult = findPromoDetails(new String(codeChars));
                        ((MeldariaApplication) getApplicationContext()).saveInt(
                                "$promo-code1$", promoCodeResult.firstCode);
                        ((MeldariaApplication) getApplicationContext()).saveInt(
                                "$promo-code2$", promoCodeResult.secondCode);
                        ((MeldariaApplication) getApplicationContext()).saveInt(
                                "$promo-horizon-in-days$", promoCodeResult.horizonInDays);
                        int verificationCode1 = promoCodeResult.firstCode;
                        int verificationCode2 = promoCodeResult.secondCode;
                        String verificationCode1Test = ShortCodec.encode(verificationCode1);
                        String verificationCode1Value = ((MeldariaApplication) getApplicationContext()).
                                computeActivationCode();
                        if (verificationCode1Test.equals(verificationCode1Value)) {
                            String verificationCode2Test = ShortCodec.encode(verificationCode2);
                            String verificationCode2Value = ((MeldariaApplication) getApplicationContext())
                                    .computePromoCode();
                            if (verificationCode2Test.equals(verificationCode2Value)) {
                                ((MeldariaApplication) getApplicationContext()).resetActivation();
                                if (savedState != ((MeldariaApplication) getApplicationContext()).getAppFace()) {
                                    ((MeldariaApplication) getApplicationContext()).setAppFace(savedState);
                                    ((MainActivity) ((MeldariaApplication) getApplicationContext())
                                            .getCurrentActivity())
                                                .refreshScreen();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Ошибки проверки промо-кода игнорируются
                    }
                    toggleKeyboard();
                    finish();
                    return true;
                }
                return false;
            }
        };

        // Each cell's watcher is attached before setText, so the initial character already flows
        // into codeChars and the saved string; filters are attached afterwards, so that initial
        // text skips the filter's focus-advance logic. One key, editor and touch listener serve
        // all five cells.
        for (int i=0; i<5; ++i) {
            int editTextId = getEditTextId(i);
            char curChar = codeChars[i];
            TextWatcher watcher = new CodeCellWatcher(editTextId);
            EditText editText = (EditText) findView(editTextId);
            editText.addTextChangedListener(watcher);
            editText.setText(String.valueOf(curChar));
            editText.setOnTouchListener(getTouchListener());
            editText.setFilters(getInputFilters());
            editText.setOnKeyListener(keyListener);
            editText.setOnEditorActionListener(editorListener);
        }
        // The stored position chooses the focused cell; getEditTextId maps any value outside 0..4
        // to cell 0.
        currentPosition = ((MeldariaApplication) getApplicationContext()).loadInt("$promo_code_current_position$", 0);
        focusCell(getEditTextId(currentPosition));
        
        TextView codeView = (TextView)findView(R.id.promo_code_screen_$code$_text_view);
        // When getNetworkTime() returns null, the code label is tinted with the
        // close_app_background colour; requestNetworkTimeNow() was called earlier in onCreate.
        if (((MeldariaApplication) getApplicationContext()).getNetworkTime() == null) {
            codeView.setTextColor(getResources().getColor(R.color.close_app_background));
        }
        // The OK button runs the same submission without any key event.
        Button okButton = (Button) findView(R.id.show_message_screen_$ok$_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                
                try {
                    PromoCodeResult promoCodeResult = findPromoDetails(new String(codeChars));
                    ((MeldariaApplication) getApplicationContext()).saveInt(
                            "$promo-code1$", promoCodeResult.firstCode);
                    ((MeldariaApplication) getApplicationContext()).saveInt(
                            "$promo-code2$", promoCodeResult.secondCode);
                    ((MeldariaApplication) getApplicationContext()).saveInt(
                            "$promo-horizon-in-days$", promoCodeResult.horizonInDays);
                    int verificationCode1 = promoCodeResult.firstCode;
                    int verificationCode2 = promoCodeResult.secondCode;
                    String verificationCode1Test = ShortCodec.encode(verificationCode1);
                    String verificationCode1Value = ((MeldariaApplication) getApplicationContext()).
                            computeActivationCode();
                    if (verificationCode1Test.equals(verificationCode1Value)) {
                        String verificationCode2Test = ShortCodec.encode(verificationCode2);
                        String verificationCode2Value = ((MeldariaApplication) getApplicationContext())
                                .computePromoCode();
                        if (verificationCode2Test.equals(verificationCode2Value)) {
                            ((MeldariaApplication) getApplicationContext()).resetActivation();
                            if (savedState != ((MeldariaApplication) getApplicationContext()).getAppFace()) {
                                ((MeldariaApplication) getApplicationContext()).setAppFace(savedState);
                                ((MainActivity) ((MeldariaApplication) getApplicationContext())
                                        .getCurrentActivity())
                                            .refreshScreen();
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Ошибки проверки промо-кода игнорируются
                }
                toggleKeyboard();
                finish();
            }
        });
        
        // Captured last, after all listeners exist; they only run on later user input, so they see
        // this value.
        savedState = ((MeldariaApplication) getApplicationContext()).getAppFace();
    }
    
    /**
     * First stores horizon 0 and turns on force-use-network-time, then takes computePromoCode() at
     * horizon 0 as the fixed first half. It tries horizons 0, 7, 14 up to 308 days (45 steps),
     * combining the first half with the code computed at each, and stops at the first combination
     * equal to promoCode; a match at i = 3 gives horizonInDays 21. With no match the result keeps
     * its default zeros and the stored horizon stays at the last value tried until the caller
     * overwrites it. The force flag is switched off before returning.
     */
    final PromoCodeResult findPromoDetails(final String promoCode) {
        PromoCodeResult promoCodeResult = new PromoCodeResult();
        ((MeldariaApplication) getApplicationContext()).saveInt("$promo-horizon-in-days$", 0);
        ((MeldariaApplication) getApplicationContext()).saveBoolean("$force-use-network-time$", true);
        String promoCode0 = ((MeldariaApplication) getApplicationContext()).computePromoCode();
        int verificationCode1 = ShortCodec.decode(promoCode0);
        int maxHorizonSize = 45;
        // Перебор горизонта промо-кода с шагом в неделю
        for (int i=0; i<maxHorizonSize; ++i) {
            ((MeldariaApplication) getApplicationContext()).saveInt("$promo-horizon-in-days$", i * 7);
            String promoCode1 = ((MeldariaApplication) getApplicationContext()).computePromoCode();
            String complexCode = ShortCodec.combine(promoCode0, promoCode1);
            boolean equals = complexCode.equals(promoCode);
            if (equals) {
                int verificationCode2 = ShortCodec.decode(promoCode1);
                promoCodeResult.firstCode = verificationCode1;
                promoCodeResult.secondCode = verificationCode2;
                promoCodeResult.horizonInDays = i * 7;
                break;
            }
        }
        ((MeldariaApplication) getApplicationContext()).saveBoolean("$force-use-network-time$", false);
        return promoCodeResult;
    }
    
    /**
     * The focus change is posted to the root layout's queue, so it runs after the current touch or
     * filter call has returned; focus is cleared from the other four cells before the target
     * requests it.
     */
    private void focusCell(final int editTextId) {
        final View editTextView = (View) findView(editTextId);
        View rootLayoutView = (View) findView(R.id.promo_code_screen_$container$_relative_layout);
        rootLayoutView.post(new Runnable() {
            
            @Override
            public void run() {
                for (int i=0; i<5; ++i) {
                    int cellId = getEditTextId(i);
                    if (cellId != editTextId) {
                        View cellView = (View) findView(cellId);
                        cellView.clearFocus();
                    }
                }
                editTextView.requestFocus();
            }
        });
    }
    
    /**
     * Maps cell index 0..4 to its EditText id; any other index falls back to cell 0.
     */
    private static int getEditTextId(final int i) {
        int editTextId;
        switch (i) {
        case 0: {
            editTextId = R.id.promo_code_screen_$code0$_edit_text;
            break;
        }
        case 1: {
            editTextId = R.id.promo_code_screen_$code1$_edit_text;
            break;
        }
        case 2: {
            editTextId = R.id.promo_code_screen_$code2$_edit_text;
            break;
        }
        case 3: {
            editTextId = R.id.promo_code_screen_$code3$_edit_text;
            break;
        }
        case 4: {
            editTextId = R.id.promo_code_screen_$code4$_edit_text;
            break;
        }

        default:
            editTextId = R.id.promo_code_screen_$code0$_edit_text;
            break;
        }
        return editTextId;
    }
    
    /**
     * One watcher per cell, bound to that cell's id so afterTextChanged knows which slot of
     * codeChars to update.
     */
    private final class CodeCellWatcher implements TextWatcher {
        
        private final int editTextId;
        
        private CodeCellWatcher(final int editTextId) {
            this.editTextId = editTextId;
        }

        @Override
        public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public final void afterTextChanged(final Editable s) {
            // Empty text, such as after Backspace, leaves codeChars unchanged, so the previous
            // character is still submitted and saved although the cell shows nothing. Only the
            // first character is used and upper-cased, so typing 'k' stores 'K'; the whole
            // five-character string is then saved, which onCreate restores.
            boolean deletion = s.length() <= 0;
            if (!deletion) {
                char insertedSymbol = Character.toUpperCase(s.charAt(0));
                switch (editTextId) {
                case R.id.promo_code_screen_$code0$_edit_text: {
                    codeChars[0] = insertedSymbol;
                    break;
                }
                case R.id.promo_code_screen_$code1$_edit_text: {
                    codeChars[1] = insertedSymbol;
                    break;
                }
                case R.id.promo_code_screen_$code2$_edit_text: {
                    codeChars[2] = insertedSymbol;
                    break;
                }
                case R.id.promo_code_screen_$code3$_edit_text: {
                    codeChars[3] = insertedSymbol;
                    break;
                }
                case R.id.promo_code_screen_$code4$_edit_text: {
                    codeChars[4] = insertedSymbol;
                    break;
                }

                default:
                    break;
                }
                ((MeldariaApplication) getApplicationContext()).saveString(
                        "$promo-code-screen-code$", new String(codeChars));
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    /**
     * Built on first use and cached; the null check is repeated under the activity's lock before a
     * listener is created.
     */
    private View.OnTouchListener getTouchListener() {
        if (touchListener != null) {
            return touchListener;
        } else {
            //!!! dbl-check idiom ...
            synchronized (this) {
                if (touchListener != null) {
                    return touchListener;
                } else {
                    touchListener = new View.OnTouchListener() {
                        
                        @Override
                        public final boolean onTouch(final View v, final MotionEvent event) {
                            if (v instanceof EditText) {
                                EditText editText = (EditText) v;
                                // The EditText still handles the touch itself through
                                // onTouchEvent, and its original input type is put back right
                                // after, so typing keeps working.
                                int inputType = editText.getInputType();
                                editText.setInputType(0); // disables keyboard
                                editText.onTouchEvent(event);               
                                editText.setInputType(inputType);
                                // The touched cell becomes current so the next typed character
                                // lands there; returning true consumes the touch so the default
                                // handling does not run a second time.
                                focusCell(editText.getId());
                                switch (editText.getId()) {
                                case R.id.promo_code_screen_$code0$_edit_text: {
                                    currentPosition = 0;
                                    break;
                                }
                                case R.id.promo_code_screen_$code1$_edit_text: {
                                    currentPosition = 1;
                                    break;
                                }
                                case R.id.promo_code_screen_$code2$_edit_text: {
                                    currentPosition = 2;
                                    break;
                                }
                                case R.id.promo_code_screen_$code3$_edit_text: {
                                    currentPosition = 3;
                                    break;
                                }
                                case R.id.promo_code_screen_$code4$_edit_text: {
                                    currentPosition = 4;
                                    break;
                                }

                                default:
                                    currentPosition = 0;
                                    break;
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                    };
                    return touchListener;
                }
            }
        }
    }
    
    /**
     * One filter array shared by all cells, created on first use like the touch listener.
     */
    private InputFilter[] getInputFilters() {
        if (inputFilters != null) {
            return inputFilters;
        } else {
            //!!! dbl-check idiom ...
            synchronized (this) {
                if (inputFilters != null) {
                    return inputFilters;
                } else {
                    inputFilters = new InputFilter[] {
                            new InputFilter() {
                                
                                @Override
                                public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
                                    CharSequence ret = null;
                                    // A null return keeps the edit as typed, which lets deletions
                                    // through; an empty cell (dest empty) receives the typed
                                    // character upper-cased, so 'a' becomes "A".
                                    boolean deletion = source == null || source.length() == 0;
                                    if (!deletion) {
                                        char insertedSymbol = Character.toUpperCase(
                                                source.charAt(0));
                                        deletion = dest.length() == 0;
                                        if (deletion) {
                                            return String.valueOf(insertedSymbol);
                                        } else {
                                            // When the cell already holds a character, the cell at
                                            // currentPosition is overwritten with the new one,
                                            // focus moves to the next cell with 4 wrapping to 0,
                                            // and the empty return value drops the typed text so a
                                            // cell never holds two characters. Typing 'x' while
                                            // cell 4 shows 'Q' makes it 'X' and focuses cell 0.
                                            EditText currentView = (EditText) findView(
                                                    getEditTextId(currentPosition));
                                            currentView.setText(Character
                                                    .toString(insertedSymbol));
                                            
                                            //!!! auto-go-forward if the modification was successful
                                            int newPosition = currentPosition;
                                            newPosition += 1;
                                            if (newPosition > 4) {
                                                newPosition = 0;
                                            }
                                            
                                            int newCurrentId = getEditTextId(newPosition);
                                            focusCell(newCurrentId);
                                            
                                            currentPosition = newPosition;
                                            
                                            ret = "";
                                        }
                                    }
                                    return ret;
                                }
                            } };
                    return inputFilters;
                }
            }
        }
    }
    
    /**
     * Holder for findPromoDetails; all three fields stay 0 when no horizon matched.
     */
    private final class PromoCodeResult {
        
        int firstCode;
        int secondCode;
        int horizonInDays;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes the screen; every key, Back or not, is reported as handled and none reaches
        // the superclass.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
            finish();
        }
        default:
            break;
        }
        return true;
    }
}
