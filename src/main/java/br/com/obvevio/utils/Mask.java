/*
 * Returns a TextWatcher that, on each change, keeps only the digits, lays them into the mask again
 * and writes the result back with the cursor at the end.
 */
package br.com.obvevio.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Lays the typed digits into the '#' places of a mask, e.g. "(##)#####-####".
 */
public class Mask {

    private static String unmask(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    public static TextWatcher insert(final String mask, final EditText ediTxt) {
        return new TextWatcher() {
            boolean isUpdating;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isUpdating)
                    return;
                String str = unmask(s.toString());
                StringBuilder mascara = new StringBuilder();
                int i = 0;
                // Literal characters are added only while digits remain: with "(##)#####-####",
                // "11" gives "(11" and the ')' waits for the next digit. Digits beyond the mask's
                // '#' count are dropped.
                for (char m : mask.toCharArray()) {
                    if (i >= str.length())
                        break;
                    if (m == '#')
                        mascara.append(str.charAt(i++));
                    else
                        mascara.append(m);
                }
                // Text already in mask form needs no rewrite, so setText is not called.
                if (mascara.toString().equals(s.toString()))
                    return;
                // setText fires onTextChanged again; the flag makes that nested call return at
                // once.
                isUpdating = true;
                ediTxt.setText(mascara);
                ediTxt.setSelection(mascara.length());
                isUpdating = false;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
    }
}
