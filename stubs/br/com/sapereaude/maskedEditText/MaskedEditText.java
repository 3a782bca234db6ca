// Stand-in for br.com.sapereaude.maskedEditText.MaskedEditText of the MaskedEditText library, which
// no registry here serves: a small EditText with a mask (attribute "mask"; '#' is one entered
// character, every other mask character a literal).
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import ru.solnorix.vdv.R;

/** Keeps its text in the form of the mask; getRawText() gives the text without the literals. */
public class MaskedEditText extends AppCompatEditText {
    private final String mask;
    private boolean formatting;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        mask = array.getString(R.styleable.MaskedEditText_mask);
        array.recycle();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting || mask == null) {
                    return;
                }
                String formatted = format(getRawText());
                if (!formatted.contentEquals(s)) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                }
            }
        });
    }

    /** The entered characters, without the literal characters of the mask. */
    public String getRawText() {
        String text = String.valueOf(getText());
        if (mask == null) {
            return text;
        }
        StringBuilder raw = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '#' || mask.indexOf(c) < 0) {
                raw.append(c);
            }
        }
        return raw.toString();
    }

    // Fills the mask's '#' places with the raw characters, up to the last one; extra ones are cut.
    private String format(String raw) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < raw.length(); i++) {
            out.append(mask.charAt(i) == '#' ? raw.charAt(next++) : mask.charAt(i));
        }
        return out.toString();
    }
}
