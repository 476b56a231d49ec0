/*
 * Removes carriage returns and line feeds from text entered into a field and leaves other input
 * untouched.
 */
package app.syrivia;

import android.text.InputFilter;
import android.text.Spanned;

public final class SingleLineInputFilter implements InputFilter {

    @Override
    public final CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            char c = charSequence.charAt(i);
            if (c == '\n' || c == '\r') {
                return charSequence.subSequence(start, end).toString().replaceAll("[\\r\\n]", "");
            }
        }
        // Returning null accepts the insertion as it is; pasting "a\r\nb" instead yields "ab".
        return null;
    }
}
