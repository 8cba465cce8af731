/*
 * These Robolectric tests drive the secure-input widgets with synthetic touches and check what
 * they report. The numpad and pattern tests inflate a named input layout through
 * ThemeLayoutHost.show. They then touch points taken from ThemeLayoutHost.center, record each
 * callback in a StringBuilder and compare the whole string at the end. The middle test boots the
 * lock screen instead and hands its input layout to the injected SecureInputManager. It checks
 * that enabling PIN input turns a hidden layout visible.
 */
package com.peldatia.locker.widget.security;

import static com.peldatia.locker.theme.ThemeLayoutHost.center;
import static com.peldatia.locker.theme.ThemeLayoutHost.touch;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.LockerHost;
import com.peldatia.locker.R;
import com.peldatia.locker.security.SecureInputManager;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.theme.ThemeLayoutHost;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.PatternUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class SecureInputTest {

    @Test
    public void numpadReportsTheDigitsTouched() {
        ViewGroup pinInput = ThemeLayoutHost.show("pin_input_layout");
        NumpadLayout numpad = (NumpadLayout) pinInput.findViewById(R.id.password_keypad);
        final StringBuilder digits = new StringBuilder();
        numpad.setOnNumberClickListener(new NumpadLayout.OnNumberClickListener() {
            // Each number is followed by a space, so the expected string ends with a space;
            // touch-up events are ignored and add nothing.
            public void onNumberTouchDown(int number) { digits.append(number).append(' '); }
            public void onNumberTouchUp() { }
        });

        // Keys are found by their view tag, and the key tagged "-2" is expected to report the int
        // -2 through onNumberTouchDown.
        for (String key : new String[] {"1", "9", "0", "-2"}) {
            // Each key gets its own touch call, so every key press is a separate gesture rather
            // than one drag over all four.
            touch(pinInput, center(pinInput, numpad.findViewWithTag(key)));
        }

        assertEquals("1 9 0 -2 ", digits.toString());
    }

    @Test
    public void inputLayoutThatAThemeDeclaresGoneShowsForAPin() {
        // The flags are committed before LockerHost.boot() so the boot reads these values rather
        // than the defaults.
        ContextUtils.getLockerDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tutorial_needed", false).putString("needed_coaches", "").commit();
        Activity lockScreen = LockerHost.boot();
        SecureInputLayout input = (SecureInputLayout) lockScreen.findViewById(R.id.unlock_security);
        // Hiding the layout first means the VISIBLE assertion can only pass if the manager itself
        // changed the visibility.
        input.setVisibility(View.GONE);
        // what the lock screen does with a theme's input layout when a PIN is set
        SecureInputManager manager = RoboGuice.getInjector(lockScreen).getInstance(SecureInputManager.class);
        // The layout is handed over before setEnableSecureInput, so the enable call has a layout
        // to act on.
        manager.setSecureInputLayout(input);
        manager.setEnableSecureInput(SecurityType.PIN, false);
        assertEquals(View.VISIBLE, input.getVisibility());
    }

    @Test
    public void patternViewReportsTheCellsOfADrag() {
        ViewGroup patternInput = ThemeLayoutHost.show("pattern_input_layout");
        PatternView patternView = (PatternView) patternInput.findViewById(R.id.password_pattern);
        final StringBuilder reported = new StringBuilder();
        patternView.setOnPatternListener(new PatternView.OnPatternListener() {
            public void onPatternStart() { reported.append("start "); }
            public void onPatternCleared() { }
            public void onPatternCellAdded(List<PatternView.Cell> pattern) { }
            public void onPatternDetected(List<PatternView.Cell> pattern) {
                reported.append(PatternUtils.patternToString(pattern)).append(' ');
            }
        });
        // The pair from center gives x at index 0 and y at index 1, used as the middle cell of the
        // grid.
        float[] at = center(patternInput, patternView);
        // One third of the width is one cell, so x±cell and y±cell land on the outer cells of the
        // 3×3 grid; with a width of 300, cell is 100 and the top-left cell is at (x-100, y-100).
        float x = at[0], y = at[1], cell = patternView.getWidth() / 3f;

        // along the top row and down the right column
        touch(patternInput, x - cell, y - cell, x, y - cell, x + cell, y - cell, x + cell, y, x + cell, y + cell);
        // a straight jump from corner to corner takes the centre cell it passes over
        touch(patternInput, x - cell, y + cell, x + cell, y - cell);
        // A disabled view is expected to report neither a start nor a pattern for the diagonal
        // drag that follows.
        patternView.setEnabled(false);
        touch(patternInput, x - cell, y - cell, x + cell, y + cell);

        // The cells are numbered row by row from 1 to 9, so top row then right column gives
        // 1-2-3-6-9, and bottom-left to top-right passes the centre, giving 7-5-3; the disabled
        // drag adds nothing.
        assertEquals("start 1-2-3-6-9 start 7-5-3 ", reported.toString());
    }
}
